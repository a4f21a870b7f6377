package com.galrebex

import android.os.Handler
import android.os.Looper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Extension form, so a call site can write call.enqueueCached(cb).
 */
fun <T> Call<T>.enqueueCached(callback: Callback<T>) = DetailResponseCache.enqueue(this, callback)

/**
 * Short-lived memory cache of detail responses (get_vod_info / get_series_info), keyed by the
 * request URL, so reopening the same title within a few minutes answers without the network.
 * Only successful, non-null bodies are kept; errors always go back to the server.
 */
object DetailResponseCache {
    private const val MAX_ENTRIES = 48
    private const val TTL_MS = 10 * 60_000L

    private class Entry(val storedAt: Long, val body: Any)

    // Access order, so the least recently used URL is dropped first.
    private val entries = object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean =
            size > MAX_ENTRIES
    }
    private val main = Handler(Looper.getMainLooper())

    fun <T> enqueue(call: Call<T>, callback: Callback<T>) {
        val key = call.request().url.toString()
        val hit = synchronized(entries) {
            entries[key]?.takeIf { System.currentTimeMillis() - it.storedAt < TTL_MS }
                ?: run { entries.remove(key); null }
        }
        if (hit != null) {
            @Suppress("UNCHECKED_CAST")
            val body = hit.body as T
            // Delivered later on the main thread, like Retrofit, so callers see the same order; a
            // call the screen cancelled meanwhile gets nothing.
            main.post { if (!call.isCanceled) callback.onResponse(call, Response.success(body)) }
            return
        }
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    synchronized(entries) { entries[key] = Entry(System.currentTimeMillis(), body) }
                }
                callback.onResponse(call, response)
            }

            override fun onFailure(call: Call<T>, t: Throwable) = callback.onFailure(call, t)
        })
    }

    fun clear() = synchronized(entries) { entries.clear() }
}
