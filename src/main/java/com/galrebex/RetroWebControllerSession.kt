/*
 * Keeps at most one controller server for the process, with every operation under one lock so
 * callers on different threads see a consistent instance.
 */
package com.galrebex

import android.content.Context

object RetroWebControllerSession {
    private var server: RetroWebControllerServer? = null
    private val lock = Any()

    fun acquire(
        context: Context,
        gameTitle: String,
        core: String,
        listener: RetroWebControllerServer.Listener
    ): RetroWebControllerServer? = synchronized(lock) {
        val active = server
        // A ready server is reused and just rebound to the new game, core and listener.
        if (active?.isReady() == true) {
            active.updateSession(gameTitle, core, listener)
            return active
        }

        active?.stop()
        val created = RetroWebControllerServer(context.applicationContext, gameTitle, core, listener)
        // A server that fails to start is stopped and forgotten, and the caller gets null.
        if (!created.start()) {
            created.stop()
            server = null
            return null
        }
        return created.also { server = it }
    }

    fun reset(
        context: Context,
        gameTitle: String,
        core: String,
        listener: RetroWebControllerServer.Listener
    ): RetroWebControllerServer? = synchronized(lock) {
        server?.stop()
        server = null
        // Kotlin's synchronized is reentrant, so calling acquire while holding the lock is
        // allowed; with server cleared, acquire builds a new one.
        acquire(context, gameTitle, core, listener)
    }

    fun current(): RetroWebControllerServer? = synchronized(lock) {
        server?.takeIf { it.isReady() }
    }

    fun detach(listener: RetroWebControllerServer.Listener) = synchronized(lock) {
        server?.detachListener(listener)
    }

    fun stop() = synchronized(lock) {
        server?.stop()
        server = null
    }
}
