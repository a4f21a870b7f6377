/*
 * Receives an artwork URL, then on the UI thread loads it into the image view, passing a callback
 * that later clears the tag, or clears the tag at once when the URL is blank.
 */
package com.galrebex

import android.widget.ImageView

internal class ArtworkUrlCallback(
    private val activity: MainActivity,
    private val imageView: ImageView,
    private val requestKey: String
) : (String?) -> Unit {
    override fun invoke(url: String?) {
        activity.runOnUiThread {
            // A different tag means the view now belongs to another request, so this late result
            // is dropped.
            if (activity.isFinishing || activity.isDestroyed || imageView.tag != requestKey) return@runOnUiThread
            if (url.isNullOrBlank()) {
                imageView.tag = null
            } else {
                activity.loadImage(url, imageView, ClearArtworkTag(imageView, requestKey))
            }
        }
    }
}
