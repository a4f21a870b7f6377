/*
 * Keeps recently viewed items and favorites as Gson JSON lists in one private SharedPreferences
 * file. Every read goes through getList and drops LIVE items, and every write replaces a whole
 * list through saveList, so each update reads, edits and rewrites the full list. History is newest
 * first, has no repeated id and type pair, and holds at most 50 entries.
 */
package com.galrebex

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object HistoryManager {
    private const val PREFS_NAME = "APP_HISTORY_PREFS"
    private const val KEY_HISTORY = "history_list"
    private const val KEY_FAVORITES = "favorites_list"
    private const val MAX_HISTORY = 50

    fun addToHistory(context: Context, item: HistoryItem) {
        // Live content is never recorded in history
        if (item.type == ContentType.LIVE) return
        val history = getHistory(context).filter { it.type != ContentType.LIVE }.toMutableList()
        // Matching on id and type lets one id appear under different content types, and a revisit
        // moves the entry to the front instead of repeating it.
        history.removeAll { it.id == item.id && it.type == item.type }
        history.add(0, item)
        // Each call adds one item, and this method never saves more than 50, so one removal is
        // enough: with 50 saved, the 51st push drops the oldest entry from the end.
        if (history.size > MAX_HISTORY) {
            history.removeAt(history.size - 1)
        }
        saveList(context, KEY_HISTORY, history)
    }

    fun getHistory(context: Context): List<HistoryItem> {
        return getList(context, KEY_HISTORY).filter { item -> item.type != ContentType.LIVE }
    }

    /**
     * New favorites go to the front. For a LIVE item, isFavorite stays false because getFavorites
     * filters LIVE items out before the match.
     */
    fun toggleFavorite(context: Context, item: HistoryItem) {
        val favorites = getFavorites(context).toMutableList()
        val existing = favorites.find { it.id == item.id && it.type == item.type }
        if (existing != null) {
            favorites.remove(existing)
        } else {
            favorites.add(0, item)
        }
        saveList(context, KEY_FAVORITES, favorites)
    }

    fun isFavorite(context: Context, id: Int, type: ContentType): Boolean {
        return getFavorites(context).any { it.id == id && it.type == type }
    }

    fun getFavorites(context: Context): List<HistoryItem> {
        return getList(context, KEY_FAVORITES).filter { item -> item.type != ContentType.LIVE }
    }

    fun clearHistory(context: Context) {
        saveList(context, KEY_HISTORY, emptyList())
    }

    /**
     * Clears both lists and every other key in this preferences file, not just history.
     */
    fun clearAllSessionData(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    private fun saveList(context: Context, key: String, list: List<HistoryItem>) {
        val json = Gson().toJson(list)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, json).apply()
    }

    private fun getList(context: Context, key: String): List<HistoryItem> {
        // A missing key gives an empty list, not null.
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null) ?: return emptyList()
        // The TypeToken keeps the List<HistoryItem> element type, which erasure would otherwise
        // lose when Gson builds the list.
        val type = object : TypeToken<List<HistoryItem>>() {}.type
        return Gson().fromJson(json, type)
    }
}
