/*
 * Reads and writes the VPN settings in the private vpn_prefs file: an enabled flag, an
 * auto-reconnect flag, and a profile kept as three separate strings. Each call fetches the
 * preferences through the application context. Writes use apply, so the new values can be read at
 * once while the disk write happens later.
 */
package com.galrebex

import android.content.Context
import android.content.SharedPreferences

object DnsVpnPreferences {

    private const val PREFS_NAME = "vpn_prefs"
    private const val KEY_VPN_ENABLED = "vpn_enabled"
    private const val KEY_AUTO_RECONNECT = "auto_reconnect"
    private const val KEY_PROFILE_NAME = "profile_name"
    private const val KEY_PROFILE_DNS1 = "profile_dns1"
    private const val KEY_PROFILE_DNS2 = "profile_dns2"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isVpnEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VPN_ENABLED, false)

    fun setVpnEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_VPN_ENABLED, enabled).apply()
    }

    /**
     * Auto-reconnect counts as on until it is explicitly set.
     */
    fun isAutoReconnect(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_RECONNECT, true)

    fun setAutoReconnect(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_RECONNECT, enabled).apply()
    }

    fun saveProfile(context: Context, profile: DnsVpnProfile) {
        prefs(context).edit()
            .putString(KEY_PROFILE_NAME, profile.name)
            .putString(KEY_PROFILE_DNS1, profile.dns1)
            .putString(KEY_PROFILE_DNS2, profile.dns2)
            .apply()
    }

    /**
     * Each missing field falls back to the matching DnsVpnProfile.DEFAULT field on its own, so a
     * partly saved profile mixes stored and default values. The elvis keeps every field non-null.
     */
    fun loadProfile(context: Context): DnsVpnProfile {
        val p = prefs(context)
        return DnsVpnProfile(
            name = p.getString(KEY_PROFILE_NAME, DnsVpnProfile.DEFAULT.name) ?: DnsVpnProfile.DEFAULT.name,
            dns1 = p.getString(KEY_PROFILE_DNS1, DnsVpnProfile.DEFAULT.dns1) ?: DnsVpnProfile.DEFAULT.dns1,
            dns2 = p.getString(KEY_PROFILE_DNS2, DnsVpnProfile.DEFAULT.dns2) ?: DnsVpnProfile.DEFAULT.dns2
        )
    }
}
