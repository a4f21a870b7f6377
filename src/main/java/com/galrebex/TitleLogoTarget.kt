/*
 * Glide target that shows a loaded title logo on the details activity, hiding the text title in
 * its place.
 */
package com.galrebex

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

private class TitleLogoTarget(
    private val activity: SeriesDetailsActivity
) : CustomTarget<Drawable>() {
    override fun onResourceReady(
        resource: Drawable,
        transition: Transition<in Drawable>?
    ) {
        // Skips all view updates when the activity reports it cannot render.
        if (!activity.canRender()) return
        activity.ivTitleLogo.setImageDrawable(resource)
        activity.ivTitleLogo.visibility = View.VISIBLE
        activity.tvTitle.visibility = View.GONE
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        // Clearing swaps in Glide's placeholder so the released drawable is no longer shown.
        activity.ivTitleLogo.setImageDrawable(placeholder)
    }
}
