/*
 * Holds the API base address and lazily caches the token from RuntimeMaterial.secondary().
 */
package com.galrebex

import android.content.Context

object RetroApiConfig {
    const val BASE_URL = "https://api.backend.example/"

    @Volatile
    private var cachedToken: String? = null

    fun token(context: Context): String {
        val current = cachedToken
        // A fast path returns without locking once a non-blank token is cached.
        if (!current.isNullOrBlank()) return current
        synchronized(this) {
            val cached = cachedToken
            // Re-checking under the lock stops a second waiting thread from fetching again. A
            // blank result is stored but not treated as cached, so later calls fetch again.
            if (!cached.isNullOrBlank()) return cached
            val value = RuntimeMaterial.secondary()
            cachedToken = value
            return value
        }
    }
}
