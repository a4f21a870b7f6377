/*
 * Persists the branding values held in DataHolder to private SharedPreferences and restores them,
 * so names and image URLs outlast the process. saveCurrent writes each value and stores null as an
 * empty string; restoreToMemory reads them back and turns blank strings into null again. The
 * preload methods do no loading and only run any callback given.
 */
package com.galrebex

import android.content.Context

object BrandingAssetCache {
    private const val PREFS = "PANEL_BRANDING_CACHE"
    private const val KEY_NAME = "APP_NAME"
    private const val KEY_LOGO = "APP_LOGO"
    private const val KEY_BACKGROUND = "APP_BACKGROUND"
    private const val KEY_LOGIN_BACKGROUND = "LOGIN_BACKGROUND"
    private const val KEY_SPLASH_BACKGROUND = "SPLASH_BACKGROUND"
    private const val KEY_REVISION = "BRANDING_REVISION"

    fun restoreToMemory(context: Context) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank or missing name leaves DataHolder.appName unchanged, unlike the URL and revision
        // fields below, which are set to null.
        preferences.getString(KEY_NAME, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { DataHolder.appName = it }
        DataHolder.appLogoUrl = preferences.getString(KEY_LOGO, null)?.takeIf { it.isNotBlank() }
        DataHolder.appBackgroundUrl =
            preferences.getString(KEY_BACKGROUND, null)?.takeIf { it.isNotBlank() }
        DataHolder.loginBackgroundUrl =
            preferences.getString(KEY_LOGIN_BACKGROUND, null)?.takeIf { it.isNotBlank() }
        DataHolder.splashBackgroundUrl =
            preferences.getString(KEY_SPLASH_BACKGROUND, null)?.takeIf { it.isNotBlank() }
        DataHolder.brandingRevision =
            preferences.getString(KEY_REVISION, null)?.takeIf { it.isNotBlank() }
    }

    fun saveCurrent(context: Context) {
        // apply() writes asynchronously, so the values are in memory at once but reach disk later.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_NAME, DataHolder.appName ?: "")
            .putString(KEY_LOGO, DataHolder.appLogoUrl ?: "")
            .putString(KEY_BACKGROUND, DataHolder.appBackgroundUrl ?: "")
            .putString(KEY_LOGIN_BACKGROUND, DataHolder.loginBackgroundUrl ?: "")
            .putString(KEY_SPLASH_BACKGROUND, DataHolder.splashBackgroundUrl ?: "")
            .putString(KEY_REVISION, DataHolder.brandingRevision ?: "")
            .apply()
    }

    fun preloadAll(context: Context) {
        // Preloads nothing.
    }

    fun preloadLoginAssets(context: Context, done: () -> Unit) {
        // Calls done at once on the caller's thread.
        done()
    }

    fun preloadAppAssets(context: Context, done: (() -> Unit)? = null) {
        done?.invoke()
    }
}
