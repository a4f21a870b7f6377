package com.galrebex

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide

/**
 * Shows the panel's global notice (DataHolder.globalNotice) in a full-screen dialog. On its own the
 * home shows a notice once per process; the messages button shows it again on request.
 */
object GlobalNoticeHelper {

    // The notice last shown, so the automatic call does not repeat it.
    private var shownNotice: GlobalNotice? = null

    /**
     * [immediate] and [forceShow] both come from a user asking for the notice (the screens name
     * the flag either way): each shows it even if it was shown before.
     */
    fun showIfActive(activity: Activity, immediate: Boolean = false, forceShow: Boolean = false) {
        val notice = DataHolder.globalNotice ?: return
        if (!notice.isActive) return
        if (!immediate && !forceShow && shownNotice == notice) return
        if (activity.isFinishing || activity.isDestroyed) return
        shownNotice = notice

        val root = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_global_notice, null)
        root.findViewById<TextView>(R.id.tv_notice_title).text = notice.title?.takeIf { it.isNotBlank() } ?: "Aviso"
        val message = notice.message.orEmpty().trim()
        // Text is read as HTML only when it has tags, as the other message dialogs do.
        root.findViewById<TextView>(R.id.tv_notice_message).text =
            if (message.contains('<') && message.contains('>')) Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) else message
        val image = root.findViewById<ImageView>(R.id.iv_notice_image)
        notice.image_url?.takeIf { it.isNotBlank() }?.let { url ->
            image.visibility = View.VISIBLE
            Glide.with(activity).load(url).into(image)
        }

        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val btnClose = root.findViewById<Button>(R.id.btn_dialog_close)
        btnClose.setOnClickListener { dialog.dismiss() }

        // With a duration the notice closes by itself, showing the seconds left.
        var timer: CountDownTimer? = null
        val totalMs = notice.duration_seconds * 1000L
        if (totalMs > 0) {
            val tvTimer = root.findViewById<TextView>(R.id.tv_notice_timer)
            val progress = root.findViewById<ProgressBar>(R.id.pb_notice_progress)
            tvTimer.visibility = View.VISIBLE
            progress.visibility = View.VISIBLE
            progress.max = notice.duration_seconds
            timer = object : CountDownTimer(totalMs, 1000L) {
                override fun onTick(left: Long) {
                    val seconds = ((left + 999L) / 1000L).toInt()
                    tvTimer.text = "Fecha em ${seconds}s"
                    progress.progress = seconds
                }

                override fun onFinish() {
                    if (dialog.isShowing) dialog.dismiss()
                }
            }
        }
        dialog.setOnDismissListener {
            timer?.cancel()
            ImmersiveUiHelper.reapply(activity)
        }
        ImmersiveUiHelper.prepareDialog(dialog)
        dialog.show()
        ImmersiveUiHelper.afterDialogShown(dialog, activity)
        timer?.start()
        btnClose.requestFocus()
    }
}
