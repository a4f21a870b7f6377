/*
 * Closes the app's task and wipes two stored preference sets unless the developer signature check
 * passes.
 */
package com.galrebex

import android.app.Activity
import android.content.Context

object RuntimeLicenseGuard {
    fun check(activity: Activity): Boolean {
        if (PanelRuntimeConfig.hasValidDeveloperSignature(activity.applicationContext)) return true
        block(activity)
        return false
    }

    fun block(activity: Activity) {
        clearSession(activity.applicationContext)
        activity.finishAffinity()
    }

    fun clearSession(context: Context) {
        // apply writes in the background, so the wipe may still be running when finishAffinity is
        // called.
        context.getSharedPreferences("CLIENT_LOGIN_PREFS", Context.MODE_PRIVATE).edit().clear().apply()
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
