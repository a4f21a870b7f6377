/*
 * Prefetches up to 12 distinct image URLs into Glide's disk cache, one at a time on an IO
 * coroutine. start and cancel are synchronized on the object, so the job field always refers to
 * the latest batch, and each start cancels the batch before it.
 */
package com.galrebex

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

object HomeImageWarmup {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    @Synchronized
    fun cancel() {
        job?.cancel()
        job = null
    }

    fun warmMemoryCache(context: Context, urls: Iterable<String>) {
        SafeImageLoader.warmMemoryCache(context, urls)
    }

    @Synchronized
    fun start(context: Context, urls: List<String>) {
        // Cancels the earlier batch so only the newest URL list keeps downloading.
        job?.cancel()
        val app = context.applicationContext
        job = scope.launch {
            for (url in urls.distinct().take(12)) {
                // Cancellation does not interrupt a blocking get. The loop stops before the next
                // URL.
                ensureActive()
                val target = Glide.with(app)
                    .downloadOnly()
                    .load(url)
                    .priority(Priority.LOW)
                    .submit()
                try {
                    // Each URL gets at most 4 seconds, and timeouts and load errors are swallowed
                    // so one bad URL does not stop the rest.
                    target.get(4, TimeUnit.SECONDS)
                } catch (_: Exception) {
                } finally {
                    // Releases the request even after a timeout or failure.
                    Glide.with(app).clear(target)
                }
            }
        }
    }
}
