/*
 * Keeps favourite retro games in private preferences as a string set of normalised ids. Each id
 * comes from stableId, and toggle also stores a JSON record of the game beside the set. isFavorite
 * only checks membership in the set.
 */
package com.galrebex

import android.content.Context
import org.json.JSONObject
import java.util.Locale

object RetroFavoriteStore {
    private const val PREFS = "retro_game_favorites"
    private const val KEY_IDS = "ids"

    /**
     * Uses the lowercased slug when present, otherwise "platform|title"; for example a blank slug
     * with " SNES " and "Mario" gives "snes|mario".
     */
    private fun stableId(slug: String, title: String, platform: String): String {
        val safeSlug = slug.trim().lowercase(Locale.ROOT)
        if (safeSlug.isNotBlank()) return safeSlug
        return "${platform.trim().lowercase(Locale.ROOT)}|${title.trim().lowercase(Locale.ROOT)}"
    }

    fun isFavorite(context: Context, slug: String, title: String, platform: String): Boolean {
        val id = stableId(slug, title, platform)
        if (id.isBlank()) return false
        val ids = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_IDS, emptySet())
            ?: emptySet()
        return ids.contains(id)
    }

    fun toggle(context: Context, slug: String, title: String, platform: String, cover: String): Boolean {
        val id = stableId(slug, title, platform)
        if (id.isBlank()) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The set is copied because the set returned by preferences must not be modified in place.
        val ids = prefs.getStringSet(KEY_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        val added = if (ids.remove(id)) {
            false
        } else {
            ids.add(id)
            true
        }

        val editor = prefs.edit().putStringSet(KEY_IDS, ids)
        // The game's record lives under a key derived from the id's hash. It is written when the
        // game is added and removed when it is dropped, in the same edit as the set.
        val metaKey = "item_${id.hashCode()}"
        if (added) {
            editor.putString(
                metaKey,
                JSONObject()
                    .put("id", id)
                    .put("slug", slug)
                    .put("title", title)
                    .put("platform", platform)
                    .put("cover", cover)
                    .toString()
            )
        } else {
            editor.remove(metaKey)
        }
        // apply saves asynchronously, and the return value reports whether the game is now a
        // favourite.
        editor.apply()
        return added
    }
}
