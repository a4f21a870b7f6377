package com.galrebex

import android.content.Context

/**
 * The home tab the app opens on. Keys are the TabsVisibility keys (plus "retro", which has no
 * visibility flag), so the home can check the start tab against the panel's visibility.
 */
object MainStartTabManager {
    private const val PREFS = "MAIN_START_TAB_PREFS"
    private const val KEY_START_TAB = "start_tab"

    // The home's tab order; the first entry is the default start tab.
    val TAB_KEYS = listOf("filmes", "canais", "series", "novelas", "anime", "kids", "futebol", "retro")

    /** An unknown stored key falls back to the default, so callers always get a real tab. */
    fun getStartTabKey(context: Context): String {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_START_TAB, null)
        return stored?.takeIf { it in TAB_KEYS } ?: TAB_KEYS.first()
    }
}
