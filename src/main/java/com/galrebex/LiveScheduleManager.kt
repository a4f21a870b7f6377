/*
 * Keeps the live schedule as one Gson JSON array under a single key in private shared preferences.
 * Every change reads the whole list through getAll, edits a copy and writes it all back through
 * save.
 */
package com.galrebex

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object LiveScheduleManager {

    private const val PREFS = "LIVE_SCHEDULE_PREFS"
    private const val KEY_ITEMS = "items"
    private val gson = Gson()

    fun getAll(context: Context): List<LiveScheduleItem> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key means nothing was ever saved, so the schedule is empty.
        val json = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        // The TypeToken keeps the List<LiveScheduleItem> element type, which a plain class literal
        // would lose to erasure.
        val type = object : TypeToken<List<LiveScheduleItem>>() {}.type
        return gson.fromJson(json, type) ?: emptyList()
    }

    /**
     * Toggle an item in/out of the schedule.
     * Returns true if added, false if removed.
     */
    fun toggle(context: Context, item: LiveScheduleItem): Boolean {
        val list = getAll(context).toMutableList()
        val idx = list.indexOfFirst { it.id == item.id }
        return if (idx < 0) {
            // New items are inserted at index 0, so the list runs newest first.
            list.add(0, item)
            save(context, list)
            true
        } else {
            // Only the first entry with a matching id is removed here, while remove drops every
            // match.
            list.removeAt(idx)
            save(context, list)
            false
        }
    }

    fun remove(context: Context, id: String) {
        val list = getAll(context).filter { it.id != id }
        // Saves even when no id matched, rewriting the same list.
        save(context, list)
    }

    fun isScheduled(context: Context, id: String): Boolean =
        getAll(context).any { it.id == id }

    private fun save(context: Context, list: List<LiveScheduleItem>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ITEMS, gson.toJson(list)).apply()
    }
}
