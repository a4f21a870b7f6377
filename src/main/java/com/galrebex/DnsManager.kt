/*
 * Holds an ordered DNS server list and the selected entry. Only the selection is persisted, so it
 * survives restarts, while the list must be supplied again through setDnsList.
 */
package com.galrebex

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class DnsManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("DNS_PREFS", Context.MODE_PRIVATE)
    private var dnsList: List<String> = emptyList()
    var currentDns: String? = prefs.getString("CURRENT_DNS", null)
        private set

    fun setDnsList(list: List<String>) {
        dnsList = list
        // A saved choice survives only if the new list still contains it. Otherwise the first
        // entry takes over, or null for an empty list.
        if (currentDns == null || !dnsList.contains(currentDns)) {
            currentDns = dnsList.firstOrNull()
            saveCurrentDns()
        }
    }

    fun getDnsCount(): Int = dnsList.size

    fun fallback(): Boolean {
        if (dnsList.size <= 1) {
            return false
        }
        // When current is not in the list, indexOf gives -1, so the next index is 0. From the last
        // entry it wraps to the first.
        val currentIndex = dnsList.indexOf(currentDns)
        val nextIndex = (currentIndex + 1) % dnsList.size
        currentDns = dnsList[nextIndex]
        saveCurrentDns()
        Log.d("DnsManager", "Fallback to DNS: $currentDns")
        return true
    }

    private fun saveCurrentDns() {
        prefs.edit().putString("CURRENT_DNS", currentDns).apply()
    }

    fun clear() {
        currentDns = null
        prefs.edit().remove("CURRENT_DNS").apply()
    }
}
