package com.galrebex

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * Glide wrapper that never throws: screens call it from adapters and async callbacks that may
 * run after their activity started finishing, where a plain Glide.with(activity) would crash.
 */
object SafeImageLoader {

    /**
     * With downsampleToView the request follows the view's laid-out size and width/height only
     * apply while the view has none yet; without it width/height are always the decode size.
     */
    fun load(
        context: Context,
        url: String?,
        target: ImageView,
        @DrawableRes placeholder: Int = 0,
        width: Int = 0,
        height: Int = 0,
        animate: Boolean = false,
        skipMemoryCache: Boolean = false,
        downsampleToView: Boolean = true
    ) {
        if (!canLoad(context)) return
        val clean = url?.trim().orEmpty()
        try {
            if (clean.isBlank()) {
                // Nothing to show: drop any earlier request so a recycled view keeps no old image.
                Glide.with(context.applicationContext).clear(target)
                if (placeholder != 0) target.setImageResource(placeholder) else target.setImageDrawable(null)
                return
            }
            var request = Glide.with(target)
                .load(clean)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .skipMemoryCache(skipMemoryCache)
            if (placeholder != 0) request = request.placeholder(placeholder).error(placeholder)
            val viewSized = downsampleToView && target.width > 0 && target.height > 0
            if (!viewSized && width > 0 && height > 0) request = request.override(width, height)
            request = if (animate) request.transition(DrawableTransitionOptions.withCrossFade()) else request.dontAnimate()
            request.into(target)
        } catch (_: Exception) {
        }
    }

    fun clear(context: Context, imageView: ImageView?) {
        if (imageView == null) return
        // The application manager can clear any view, even once the activity is destroyed
        // (onDestroy callers), where Glide.with(activity) would throw.
        try {
            Glide.with(context.applicationContext).clear(imageView)
        } catch (_: Exception) {
        }
        imageView.setImageDrawable(null)
    }

    /**
     * Decodes each URL into Glide's memory cache so the screen that shows it next binds at once.
     */
    fun warmMemoryCache(context: Context, urls: Iterable<String>) {
        val app = context.applicationContext
        urls.asSequence().map { it.trim() }.filter { it.isNotBlank() }.distinct().forEach { url ->
            try {
                Glide.with(app).load(url).diskCacheStrategy(DiskCacheStrategy.RESOURCE).preload()
            } catch (_: Exception) {
            }
        }
    }

    private fun canLoad(context: Context): Boolean {
        val activity = context as? Activity ?: return true
        return !activity.isFinishing && !activity.isDestroyed
    }
}
