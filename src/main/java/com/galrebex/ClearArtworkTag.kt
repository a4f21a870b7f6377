/*
 * Clears an image view's tag, but only while it still holds this request's key.
 */
package com.galrebex

import android.widget.ImageView

internal class ClearArtworkTag(
    private val imageView: ImageView,
    private val requestKey: String
) : () -> Unit {
    override fun invoke() {
        if (imageView.tag == requestKey) imageView.tag = null
    }
}
