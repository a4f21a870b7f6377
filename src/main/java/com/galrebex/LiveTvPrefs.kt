/*
 * Stores two Live TV settings in private shared preferences: whether grouping is on, and a
 * preferred quality saved as its enum string value. Each getter returns a default when its key is
 * missing.
 */
package com.galrebex

import android.content.Context

object LiveTvPrefs {
    private const val PREFS = "LIVE_TV_PREFS"
    private const val KEY_GROUP_ENABLED = "group_enabled"
    private const val KEY_DEFAULT_QUALITY = "default_quality"

    fun isGroupingEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Grouping counts as enabled until it is explicitly turned off.
        return prefs.getBoolean(KEY_GROUP_ENABLED, true)
    }

    fun setGroupingEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_GROUP_ENABLED, enabled)
            .apply()
    }

    fun getPreferredQuality(context: Context): PreferredQuality {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key yields SD's string value, which from then maps back to SD.
        val value = prefs.getString(KEY_DEFAULT_QUALITY, PreferredQuality.SD.value)
        return PreferredQuality.from(value)
    }

    fun setPreferredQuality(context: Context, quality: PreferredQuality) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DEFAULT_QUALITY, quality.value)
            .apply()
    }

    enum class PreferredQuality(val value: String) {
        SD("SD"),
        HD("HD"),
        FHD("FHD");

        companion object {
            fun from(value: String?): PreferredQuality =
                entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: SD
        }
    }
}
