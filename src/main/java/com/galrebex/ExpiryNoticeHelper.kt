/*
 * Shows a full-screen dialog that cannot be cancelled, warning that the account expires soon. It
 * shows once per session flag, until a caller passes reset. showIfNeeded reads the expiry date
 * from the database meta store, falling back to shared preferences. It counts whole days from
 * today's midnight and stops unless DataHolder enables the notice and the count is within
 * DataHolder.expiryNoticeDays. Helpers below fill the message, an optional WhatsApp QR image and
 * the window styling, and ImmersiveUiHelper is applied around show and dismiss.
 */
package com.galrebex

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Shows the account's expiry date in a dialog inside the app.
 */
object ExpiryNoticeHelper {

    /**
     * Set before the dialog is built, so later calls return early even when the activity check
     * below skips the show.
     */
    private var shownThisSession = false

    fun showIfNeeded(activity: Activity, reset: Boolean = false) {
        if (reset) shownThisSession = false
        if (shownThisSession) return
        if (!DataHolder.expiryNoticeEnabled) return

        // Returns without showing when neither source holds a date that parses.
        val expiryDate = resolveExpiryDate(activity) ?: return
        // Today's midnight, so the count does not depend on the current time of day.
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

        val msPerDay = 24L * 60 * 60 * 1000
        // Integer division truncates toward zero: an expiry 2.5 days ahead gives 2. An expiry that
        // has already passed gives zero or a negative count, which still passes the check below.
        val daysUntil = ((expiryDate.time - today.time) / msPerDay).toInt()
        if (daysUntil > DataHolder.expiryNoticeDays) return

        shownThisSession = true

        val root = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_expiry_notice, null)
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val tvMessage = root.findViewById<TextView>(R.id.tv_expiry_message)
        val ivQr = root.findViewById<ImageView>(R.id.iv_expiry_qr)
        val btnClose = root.findViewById<Button>(R.id.btn_expiry_close)

        val dateText = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(expiryDate)
        // A blank configured message falls back to the built-in text, and the {data} and {dias}
        // placeholders are replaced in either one.
        tvMessage.text = (DataHolder.expiryNoticeMessage?.takeIf { it.isNotBlank() }
            ?: "Sua conta vence em {data}.\nFaltam {dias} dia(s). Renove agora!")
            .replace("{data}", dateText)
            .replace("{dias}", daysUntil.toString())

        bindQrCode(activity, ivQr)

        // Translucent full-screen theme. Because it is not cancelable, back does not close it;
        // only the close button does.
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(root)
            setCancelable(false)
        }
        ImmersiveUiHelper.prepareDialog(dialog)

        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.setOnDismissListener { ImmersiveUiHelper.reapply(activity) }
        // Layout and immersive mode are applied again once the dialog is shown, and focus goes to
        // the close button so key navigation starts there.
        dialog.setOnShowListener {
            forceCenterWindow(dialog)
            ImmersiveUiHelper.afterDialogShown(dialog, activity)
            btnClose.requestFocus()
        }

        // Skips the show when the activity is finishing or destroyed.
        if (!activity.isFinishing && !activity.isDestroyed) {
            ImmersiveUiHelper.prepareDialog(dialog)
            dialog.show()
            forceCenterWindow(dialog)
            ImmersiveUiHelper.afterDialogShown(dialog, activity)
        }
    }

    /**
     * Hides the image unless QR display is enabled and the support number still has at least 10
     * digits after every non-digit is stripped.
     */
    private fun bindQrCode(activity: Activity, imageView: ImageView) {
        if (!DataHolder.expiryNoticeShowQr) {
            imageView.visibility = View.GONE
            return
        }

        val wa = DataHolder.supportWhatsapp?.replace(Regex("[^0-9]"), "")?.takeIf { it.length >= 10 }
        if (wa.isNullOrBlank()) {
            imageView.visibility = View.GONE
            return
        }

        val url = "https://wa.me/$wa"
        // The whole link is URL-encoded so it fits as the data query parameter. If encoding
        // throws, the raw link is used.
        val encoded = runCatching { URLEncoder.encode(url, "UTF-8") }.getOrDefault(url)
        val qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=240x240&data=$encoded"

        imageView.visibility = View.VISIBLE
        // Only errors thrown synchronously by this call hide the view; a download that fails later
        // is not observed here.
        runCatching {
            Glide.with(activity).load(qrUrl).into(imageView)
        }.onFailure { imageView.visibility = View.GONE }
    }

    /**
     * Stretches the dialog window to full screen with a transparent, undimmed background and no
     * decor padding, then reapplies immersive flags. Does nothing if the dialog has no window.
     */
    private fun forceCenterWindow(dialog: Dialog) {
        dialog.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.decorView.setPadding(0, 0, 0, 0)
            w.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            w.setGravity(Gravity.CENTER)
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            w.setDimAmount(0f)
            ImmersiveUiHelper.applyDialog(dialog)
        }
    }

    /**
     * The database meta value wins when it parses; otherwise the EXPIRY_DATE preference is tried.
     * A database error counts as no value.
     */
    private fun resolveExpiryDate(activity: Activity): Date? {
        val fromDb = runCatching {
            AppStateDatabase.get(activity).getMeta("expiry_date")
        }.getOrNull()?.trim().orEmpty()
        val fromPrefs = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
            .getString("EXPIRY_DATE", null)?.trim().orEmpty()
        return parseDate(fromDb) ?: parseDate(fromPrefs)
    }

    private fun parseDate(raw: String): Date? {
        if (raw.isBlank()) return null
        // Each pattern is tried strictly, in order, and the first that parses wins.
        // SimpleDateFormat.parse can still succeed when trailing text follows the match.
        val formats = listOf("dd/MM/yyyy", "yyyy-MM-dd", "dd-MM-yyyy", "yyyy/MM/dd")
        for (fmt in formats) {
            try {
                return SimpleDateFormat(fmt, Locale.getDefault()).apply { isLenient = false }
                    .parse(raw)
            } catch (_: Exception) {}
        }
        return runCatching {
            val ts = raw.toLong()
            // Small values are treated as seconds since the epoch
            val ms = if (ts < 20_000_000_000L) ts * 1000L else ts
            Date(ms)
        }.getOrNull()
    }
}
