package com.galrebex

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Starts the stand-in server (stubs/server.py: panel, IPTV, TMDB, football, games, QR) once for
 * the test JVM, unless one is already listening. It is left running: the next test run reuses it.
 */
object StandIns {
    const val HTTP_PORT = 8787
    const val HTTPS_PORT = 443

    @Volatile private var started = false

    @Synchronized
    fun ensureStarted() {
        if (started) return
        if (!listening(HTTP_PORT) || !listening(HTTPS_PORT)) {
            val root = generateSequence(File("").absoluteFile) { it.parentFile }
                .first { File(it, "stubs/server.py").isFile }
            ProcessBuilder("python3", "stubs/server.py")
                .directory(root)
                .redirectOutput(File(System.getProperty("java.io.tmpdir"), "galrebex-stubs.log"))
                .redirectErrorStream(true)
                .start()
            val end = System.currentTimeMillis() + 15_000
            while (!listening(HTTP_PORT) || !listening(HTTPS_PORT)) {
                check(System.currentTimeMillis() < end) { "stand-in server did not start: see galrebex-stubs.log in the temp folder" }
                Thread.sleep(100)
            }
        }
        started = true
    }

    private fun listening(port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300); true }
    } catch (_: Exception) {
        false
    }
}
