/*
 * Keeps favorite stream ids as a JSON array in a dedicated shared preferences file. Every read
 * parses the stored JSON again, and every toggle rewrites the whole set, so readers see a change
 * once apply has updated the in-memory preferences.
 */
package com.galrebex

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object FavoriteManager {
    private const val PREF_NAME = "FAVORITES_PREFS"
    private const val KEY_FAVORITES = "favorite_channels"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun isFavorite(context: Context, streamId: Int): Boolean {
        val favs = getFavorites(context)
        return favs.contains(streamId)
    }

    /**
     * Adds the id when it is absent and removes it when present, so two calls restore the original
     * state.
     */
    fun toggleFavorite(context: Context, streamId: Int) {
        val favs = getFavorites(context).toMutableSet()
        if (favs.contains(streamId)) {
            favs.remove(streamId)
        } else {
            favs.add(streamId)
        }
        saveFavorites(context, favs)
    }

    private fun getFavorites(context: Context): Set<Int> {
        // A missing key yields an empty array. JSON null makes Gson return null, which becomes an
        // empty set.
        val json = getPrefs(context).getString(KEY_FAVORITES, "[]")
        val type = object : TypeToken<Set<Int>>() {}.type
        return Gson().fromJson(json, type) ?: emptySet()
    }

    private fun saveFavorites(context: Context, favorites: Set<Int>) {
        val json = Gson().toJson(favorites)
        getPrefs(context).edit().putString(KEY_FAVORITES, json).apply()
    }

    fun getFavoriteChannels(context: Context, allChannels: List<LiveStream>): List<LiveStream> {
        val favIds = getFavorites(context)
        return allChannels.filter { favIds.contains(it.streamId) }
    }

    /**
     * Clears the whole favorites file, not just the one key.
     */
    fun clearAll(context: Context) {
        getPrefs(context).edit().clear().apply()
    }
}
