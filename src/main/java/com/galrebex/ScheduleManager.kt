/*
 * Stores the scheduled programs as one JSON array string in private shared preferences, using
 * Gson. Every public call reads the full list through getAll, and add and remove write it back
 * whole through saveAll. Entries are matched by channelId plus startTimestamp, not by the whole
 * object.
 */
package com.galrebex

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ScheduleManager {
    private const val PREFS_NAME = "SCHEDULE_PREFS"
    private const val KEY_SCHEDULES = "schedules"
    private val gson = Gson()

    private fun getAll(context: Context): MutableList<ScheduledProgram> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SCHEDULES, "[]") ?: "[]"
        val type = object : TypeToken<MutableList<ScheduledProgram>>() {}.type
        // Missing, null or unparsable JSON falls back to an empty list, so callers never see a
        // parse error.
        return try { gson.fromJson(json, type) ?: mutableListOf() } catch (_: Exception) { mutableListOf() }
    }

    private fun saveAll(context: Context, list: List<ScheduledProgram>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next getAll sees the new list.
        prefs.edit().putString(KEY_SCHEDULES, gson.toJson(list)).apply()
    }

    fun add(context: Context, program: ScheduledProgram) {
        val list = getAll(context)
        // Avoid duplicates
        if (list.none { it.channelId == program.channelId && it.startTimestamp == program.startTimestamp }) {
            // New entries go to the front, though getSchedules re-sorts by start time for display.
            list.add(0, program)
            saveAll(context, list)
        }
    }

    fun remove(context: Context, program: ScheduledProgram) {
        val list = getAll(context)
        // Uses the same key as add, so a copy whose title or names differ still removes the stored
        // entry.
        list.removeAll { it.channelId == program.channelId && it.startTimestamp == program.startTimestamp }
        saveAll(context, list)
    }

    fun getSchedules(context: Context): List<ScheduledProgram> {
        return getAll(context).sortedBy { it.startTimestamp }
    }

    fun isScheduled(context: Context, channelId: Int, startTimestamp: Long): Boolean {
        return getAll(context).any { it.channelId == channelId && it.startTimestamp == startTimestamp }
    }

    fun clearAll(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Clears every key in this preferences file rather than writing an empty list.
        prefs.edit().clear().apply()
    }
}
