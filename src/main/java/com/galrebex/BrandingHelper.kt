/*
 * Puts branding into views: each public method reads values from DataHolder, picks the first
 * non-null source in its own fallback chain, and either sets text directly or hands the view to
 * loadImage. loadImage stores a tag on the view, so a repeat call with the same tag and an image
 * already drawn does nothing. Decode size and pixel format depend on DeviceMemory, and a failed
 * remote load falls back to the bundled resource.
 */
package com.galrebex

import android.app.Activity
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions

object BrandingHelper {
    fun applyWallpaper(activity: Activity, ivBg: ImageView?, fallbackRes: Int = R.drawable.bg_main) {
        ivBg ?: return
        loadImage(activity, ivBg, DataHolder.appBackgroundUrl, fallbackRes, ImageView.ScaleType.CENTER_CROP, "wallpaper")
    }

    fun applyLoginSplashWallpaper(activity: Activity, ivBg: ImageView?, fallbackRes: Int = R.drawable.bg_main) {
        ivBg ?: return
        // Only a null login URL falls back to the app background; a blank one is kept and is
        // treated as non-remote.
        val url = DataHolder.loginBackgroundUrl ?: DataHolder.appBackgroundUrl
        loadImage(activity, ivBg, url, fallbackRes, ImageView.ScaleType.CENTER_CROP, "login-wallpaper")
    }

    fun applySplashWallpaper(activity: Activity, ivBg: ImageView?, fallbackRes: Int = R.drawable.bg_main) {
        ivBg ?: return
        // Preference order is splash, then login, then app background.
        val url = DataHolder.splashBackgroundUrl ?: DataHolder.loginBackgroundUrl ?: DataHolder.appBackgroundUrl
        loadImage(activity, ivBg, url, fallbackRes, ImageView.ScaleType.CENTER_CROP, "splash-wallpaper")
    }

    fun applyLogo(activity: Activity, ivLogo: ImageView?, fallbackRes: Int = R.drawable.logo) {
        ivLogo ?: return
        loadImage(activity, ivLogo, DataHolder.appLogoUrl, fallbackRes, ImageView.ScaleType.FIT_CENTER, "logo")
    }

    fun applyAppName(tvName: TextView?, fallback: String = "GalreBex") {
        tvName ?: return
        // Null, empty or whitespace-only names all show the fallback.
        tvName.text = DataHolder.appName?.takeIf { it.isNotBlank() } ?: fallback
    }

    private fun loadImage(
        activity: Activity,
        target: ImageView,
        source: String?,
        fallbackRes: Int,
        scaleType: ImageView.ScaleType,
        kind: String
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Null becomes an empty string, which fails both scheme checks below.
        val remoteUrl = source?.trim().orEmpty()
        // The scheme match ignores case. Any other text, including a relative path, uses the
        // bundled resource.
        val isRemote = remoteUrl.startsWith("https://", true) || remoteUrl.startsWith("http://", true)
        // Remote tags include the revision, so a new revision gives a new tag and forces a reload.
        // Local tags differ per kind and resource id.
        val tag = if (isRemote) addRevision(remoteUrl) else "local:$kind:$fallbackRes"
        // Skip reloading when the same image is already shown
        if (target.tag == tag && target.drawable != null) return

        target.tag = tag
        target.scaleType = scaleType
        val lowRam = DeviceMemory.isLowRam(activity)
        val veryLowRam = DeviceMemory.isVeryLowRam(activity)
        // Wallpapers are bounded to 640x360 on very-low-RAM devices and 1280x720 otherwise. Logos
        // are always 240x240.
        val maxWidth = when (kind) {
            "logo" -> 240
            else -> if (veryLowRam) 640 else 1280
        }
        val maxHeight = when (kind) {
            "logo" -> 240
            else -> if (veryLowRam) 360 else 720
        }
        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .downsample(DownsampleStrategy.CENTER_INSIDE)
            .format(if (lowRam) DecodeFormat.PREFER_RGB_565 else DecodeFormat.PREFER_ARGB_8888)
            .disallowHardwareConfig()
            .override(maxWidth, maxHeight)

        val fallbackRequest = Glide.with(activity).load(fallbackRes).apply(options)
        val request = if (isRemote) {
            // Loads the tag, which is the URL with the revision appended. Any failure shows the
            // bundled resource through error().
            Glide.with(activity).load(tag).apply(options).error(fallbackRequest)
        } else {
            fallbackRequest
        }

        request.into(target)
        // The early returns above leave visibility unchanged.
        target.visibility = ImageView.VISIBLE
    }

    // Appends the branding revision as a query parameter so changed images bypass caches
    private fun addRevision(url: String): String {
        return try {
            val revision = DataHolder.brandingRevision.orEmpty()
            if (revision.isBlank()) return url
            val uri = Uri.parse(url)
            uri.buildUpon().appendQueryParameter("v", revision).build().toString()
        } catch (_: Exception) {
            url
        }
    }
}
