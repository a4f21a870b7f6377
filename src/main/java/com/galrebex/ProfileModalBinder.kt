/*
 * Fills the profile dialog's text fields and wires its renew button. It reads values from the
 * app's state database first and falls back to login preferences and fixed labels when those are
 * blank. The name, avatar and expiry each try a chain of sources in order, and the first non-blank
 * value wins. The renew button closes the dialog before opening the payment screen.
 */
package com.galrebex

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

object ProfileModalBinder {

    fun bind(activity: Activity, view: View, dialog: Dialog) {
        val db = AppStateDatabase.get(activity)
        // If reading profiles throws, an empty list is used so the dialog still binds.
        val profiles = runCatching { db.getProfiles() }.getOrDefault(emptyList())
        val activeId = db.getMeta("active_profile_id")?.toLongOrNull()
        // If the stored id is missing, not numeric or not in the list, the first profile is used;
        // with no profiles this is null.
        val active = profiles.firstOrNull { it.id == activeId } ?: profiles.firstOrNull()

        val prefs = activity.getSharedPreferences("CLIENT_LOGIN_PREFS", Context.MODE_PRIVATE)
        // A blank client-login user falls back to the user saved in the other preferences file, so
        // this may still end up empty.
        val fallbackUsername = prefs.getString("USER", "").orEmpty().ifBlank {
            activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("USER", "").orEmpty()
        }
        // Precedence runs from stored meta name to active profile name, then username, then a
        // fixed label, so the result is never blank.
        val profileName = db.getMeta("active_profile_name").orEmpty()
            .ifBlank { active?.name.orEmpty() }
            .ifBlank { fallbackUsername }
            .ifBlank { "Meu perfil" }
        val avatar = db.getMeta("active_profile_avatar").orEmpty()
            .ifBlank { active?.avatar.orEmpty() }
            .ifBlank { profileName.trim().take(1).uppercase() }

        view.findViewById<TextView?>(R.id.tv_profile_avatar)?.text = avatar
        view.findViewById<TextView?>(R.id.tv_profile_name)?.text = profileName
        view.findViewById<TextView?>(R.id.tv_profile_user)?.text = fallbackUsername.ifBlank { "Cliente" }
        view.findViewById<TextView?>(R.id.tv_profile_mac)?.text = MainActivity.getMacAddress(activity)

        // The database value wins; the preference expiry is read only when the trimmed meta value
        // is blank.
        val expiry = db.getMeta("expiry_date").orEmpty().trim()
            .ifBlank { activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("EXPIRY_DATE", "").orEmpty() }
        view.findViewById<TextView?>(R.id.tv_profile_expiry)?.text = expiry.ifBlank { "Não informado" }

        // The dialog is dismissed before the payment screen starts, so it does not stay open
        // behind it.
        view.findViewById<View?>(R.id.btn_renew_profile)?.setOnClickListener {
            dialog.dismiss()
            activity.startActivity(Intent(activity, PaymentActivity::class.java))
        }
    }
}
