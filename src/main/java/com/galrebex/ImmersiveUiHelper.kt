package com.galrebex

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * Keeps the TV screens and their dialogs full-screen: system bars hidden, shown again only by a
 * swipe and hidden once more (sticky immersive).
 */
object ImmersiveUiHelper {
    @Suppress("DEPRECATION")
    private const val FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    /** Called before setContentView, so it works on the window alone. */
    fun apply(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideBars(activity.window)
    }

    /** The bars come back after focus changes and dialogs; hide them again. */
    fun reapply(activity: Activity) = hideBars(activity.window)

    /** A dialog's own window would show the bars: keep it unfocusable until it is shown. */
    fun prepareDialog(dialog: Dialog) {
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
    }

    fun afterDialogShown(dialog: Dialog, activity: Activity) {
        dialog.window?.let { hideBars(it) }
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        reapply(activity)
    }

    fun applyDialog(dialog: Dialog) {
        dialog.window?.let { hideBars(it) }
    }

    @Suppress("DEPRECATION")
    private fun hideBars(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(true)
        window.decorView.systemUiVisibility = FLAGS
    }
}
