/*
 * Suspending task that waits delayMs, returns early if the home mutex is held, and otherwise
 * refreshes the cache when it is due.
 */
package com.galrebex

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal class SilentRefreshTask(
    private val delayMs: Long,
    private val repository: DataRepository,
    private val context: Context,
    private val dns: String,
    private val user: String,
    private val pass: String,
) {
    suspend operator fun invoke() {
        // A zero or negative delay means the task runs at once.
        if (delayMs > 0) delay(delayMs)
        // Skip while the home screen is loading
        if (repository.homeMutex.isLocked) return
        repository.silentRefreshMutex.withLock {
            // Dueness is checked inside the lock, so a task that waited behind another re-tests it
            // instead of refreshing twice.
            if (repository.isCacheRefreshDue(context, dns, user, pass)) {
                repository.refreshCacheSilently(dns, user, pass)
            }
        }
    }
}
