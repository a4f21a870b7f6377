/*
 * Stores every argument for loadTmdbArtworkRecover so the recovery can run later as a plain
 * no-argument action.
 */
package com.galrebex

import android.widget.ImageView
import kotlin.jvm.internal.Ref

internal class LoadTmdbArtworkAction(
    private val recoveryStarted: Ref.BooleanRef,
    private val imageView: ImageView,
    private val requestKey: String,
    private val activity: MainActivity,
    private val title: String,
    private val mediaType: String,
    private val preferBackdrop: Boolean
) : () -> Unit {
    override fun invoke() {
        // The same recoveryStarted reference is passed on, so a change the recovery makes to it is
        // seen by whoever shares that reference.
        loadTmdbArtworkRecover(
            recoveryStarted,
            imageView,
            requestKey,
            activity,
            title,
            mediaType,
            preferBackdrop
        )
    }
}
