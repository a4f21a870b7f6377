/*
 * Loads poster images into ImageViews with Glide and warms Glide's caches in the background, using
 * one set of request options sized by device memory. bind loads a URL directly. bindArtwork shows
 * a cached or fallback URL at once, then swaps in the URL from TmdbArtworkResolver if the view
 * still carries the same request tag. preload runs low-priority fetches on a small pool,
 * deduplicated by two concurrent sets. After shutdown sets closed, bind and preload return early
 * and resolver callbacks are ignored.
 */
package com.galrebex

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class CategoryPosterImageLoader(context: Context) {

    companion object {
        private const val NORMAL_WIDTH = 300
        private const val NORMAL_HEIGHT = 450
        private const val LOW_RAM_WIDTH = 220
        private const val LOW_RAM_HEIGHT = 330
    }

    private val app = context.applicationContext
    /**
     * lowRam sets both the decode size and the preload pool size (2 threads instead of 3).
     */
    private val lowRam = DeviceMemory.isLowRam(app)
    private val width = if (lowRam) LOW_RAM_WIDTH else NORMAL_WIDTH
    private val height = if (lowRam) LOW_RAM_HEIGHT else NORMAL_HEIGHT
    /**
     * Every request applies these options, so a preload decodes at the same size and crop a later
     * bind asks for. At RGB_565's 2 bytes per pixel, 300x450 decodes to 270,000 bytes and 220x330
     * to 145,200.
     */
    private val options = RequestOptions()
        .format(DecodeFormat.PREFER_RGB_565)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .skipMemoryCache(false)
        .dontAnimate()
        .disallowHardwareConfig()
        .override(width, height)
        .transform(CenterCrop())

    /**
     * preloading holds URLs with a fetch in flight and preloaded holds finished ones; together
     * they stop duplicate submissions.
     */
    private val preloading = ConcurrentHashMap.newKeySet<String>()
    private val preloaded = ConcurrentHashMap.newKeySet<String>()
    private val preloadExecutor = Executors.newFixedThreadPool(if (lowRam) 2 else 3) { runnable ->
        Thread(runnable, "category-poster-preload").apply {
            priority = Thread.NORM_PRIORITY
        }
    }

    /**
     * Volatile because it is written by shutdown but read on pool threads and in resolver
     * callbacks.
     */
    @Volatile
    private var closed = false

    fun bind(imageView: ImageView, url: String?): Boolean {
        // A null or whitespace-only URL trims to blank and is rejected.
        val clean = url?.trim().orEmpty()
        if (clean.isBlank() || closed) return false
        val activity = imageView.context as? Activity
        // Glide refuses requests for a finishing or destroyed activity, so these report failure
        // instead.
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) return false
        // The same URL is already showing, so this counts as success without reloading.
        if (imageView.tag == clean && imageView.drawable != null) return true

        imageView.tag = clean
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // Any exception thrown by Glide becomes a false result.
        return try {
            Glide.with(imageView)
                .load(clean)
                .apply(options)
                .priority(Priority.HIGH)
                .into(imageView)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun bindArtwork(
        imageView: ImageView,
        title: String?,
        mediaType: String,
        fallbackUrl: String?
    ): Boolean {
        val fallback = fallbackUrl?.trim().orEmpty()
        // The key combines media type, trimmed title and fallback, so a change in any of them
        // forces a new load.
        val requestKey = "tmdb-poster|${mediaType.lowercase()}|${title.orEmpty().trim()}|$fallback"
        if (imageView.tag == requestKey && imageView.drawable != null) return true

        imageView.tag = requestKey
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // The resolver's cached URL wins; otherwise a non-blank fallback is used, and null means
        // nothing loads yet.
        val firstUrl = TmdbArtworkResolver.peekCached(app, title, mediaType)
            ?: fallback.takeIf { it.isNotBlank() }

        firstUrl?.let { loadInto(imageView, it, Priority.HIGH) }
        // The callback can arrive after the view was recycled; a changed tag means it now belongs
        // to another request.
        TmdbArtworkResolver.resolve(app, title, mediaType, false) { tmdbUrl ->
            if (tmdbUrl.isNullOrBlank() || imageView.tag != requestKey || closed) return@resolve
            val activity = imageView.context as? Activity
            if (activity != null && (activity.isFinishing || activity.isDestroyed)) return@resolve
            // Skips reloading a URL that was already requested for this view.
            if (tmdbUrl == firstUrl) return@resolve
            try {
                loadInto(imageView, tmdbUrl, Priority.HIGH)
            } catch (_: Exception) {
            }
        }
        // True only when something loaded immediately; the later resolver result does not affect
        // it.
        return firstUrl != null
    }

    private fun loadInto(imageView: ImageView, url: String, priority: Priority) {
        // Reusing the current drawable as the placeholder avoids a flash when the TMDB image
        // replaces the fallback.
        val retained = imageView.drawable
        Glide.with(imageView)
            .load(url)
            .apply(options)
            .placeholder(retained ?: app.getDrawable(R.drawable.tmdb_placeholder))
            .priority(priority)
            .into(imageView)
    }

    fun preload(url: String?) {
        val clean = url?.trim().orEmpty()
        // add returns false when the URL is already in flight, so each URL gets at most one queued
        // task.
        if (clean.isBlank() || closed || preloaded.contains(clean) || !preloading.add(clean)) return
        preloadExecutor.execute {
            var target: FutureTarget<Drawable>? = null
            try {
                // shutdown may run between queueing and execution.
                if (closed) return@execute
                target = Glide.with(app)
                    .load(clean)
                    .apply(options)
                    .priority(Priority.LOW)
                    .submit()
                // Blocks this pool thread until Glide finishes, so the pool size caps concurrent
                // preloads.
                target.get()
                // Not recorded after shutdown, which already emptied the set.
                if (!closed) preloaded.add(clean)
            } catch (_: Exception) {
            } finally {
                target?.let {
                    try {
                        Glide.with(app).clear(it)
                    } catch (_: Exception) {
                    }
                }
                // Removed even on failure, so a later preload can retry the URL.
                preloading.remove(clean)
            }
        }
    }

    fun clear(imageView: ImageView?) {
        if (imageView == null) return
        // A null tag makes any pending resolver callback for the old request drop its result.
        imageView.tag = null
        try {
            Glide.with(imageView).clear(imageView)
        } catch (_: Exception) {
        }
        imageView.setImageResource(R.drawable.tmdb_placeholder)
    }

    fun shutdown() {
        closed = true
        preloading.clear()
        preloaded.clear()
        try {
            // shutdownNow interrupts threads blocked in target.get(); the resulting exceptions are
            // caught in the task.
            preloadExecutor.shutdownNow()
        } catch (_: Exception) {
        }
    }
}
