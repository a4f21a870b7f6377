/*
 * Builds continue-watching lists from the progress entries saved in PlaybackProgressStore,
 * matching each key to a title in DataHolder. Movie keys have the form vod_<streamId>, and series
 * keys have the form series_<seriesId>_<episodeId>. An entry is dropped if its id does not parse,
 * its title is not in DataHolder or its percent is zero or less, so the lists stay empty until
 * DataHolder is loaded. Both lists are sorted newest first, and top-level helpers create and
 * recognise the two special category ids.
 */
@file:JvmName("ContinueWatchingStoreKt")

package com.galrebex

import android.content.Context

object ContinueWatchingStore {

    fun getMovieItems(context: Context): List<ContinueWatchingMovieItem> {
        return PlaybackProgressStore.allProgressEntries(context)
            .asSequence()
            .mapNotNull { (key, progressMs) ->
                if (!key.startsWith("vod_")) return@mapNotNull null
                // A key such as vod_abc, or vod_ with nothing after it, fails toIntOrNull and is
                // skipped.
                val streamId = key.removePrefix("vod_").toIntOrNull() ?: return@mapNotNull null
                // Each entry scans the whole movie list, and progress for a movie not in the
                // catalogue is ignored.
                val movie = DataHolder.allMovies.firstOrNull { it.streamId == streamId } ?: return@mapNotNull null
                val progressPercent = PlaybackProgressStore.getPercent(context, key)
                if (progressPercent <= 0) return@mapNotNull null

                ContinueWatchingMovieItem(
                    movie = movie,
                    progressPercent = progressPercent,
                    progressMs = progressMs,
                    updatedAt = PlaybackProgressStore.getUpdatedAt(context, key)
                )
            }
            .sortedByDescending { it.updatedAt }
            .toList()
    }

    fun getSeriesItems(context: Context): List<ContinueWatchingSeriesItem> {
        val bestBySeries = linkedMapOf<Int, ContinueWatchingSeriesItem>()

        PlaybackProgressStore.allProgressEntries(context).forEach { (key, progressMs) ->
            if (!key.startsWith("series_")) return@forEach

            // Key format: series_<seriesId>_<episodeId>
            val remainder = key.removePrefix("series_")
            val separatorIndex = remainder.indexOf('_')
            // Index 0 means an empty series id, as in series__5, and -1 means there is no episode
            // part; both are skipped.
            if (separatorIndex <= 0) return@forEach

            val seriesId = remainder.substring(0, separatorIndex).toIntOrNull() ?: return@forEach
            // The episode id is everything after the first underscore, so series_12_4_b gives
            // series 12 and episode 4_b.
            val episodeId = remainder.substring(separatorIndex + 1)
            if (episodeId.isBlank()) return@forEach

            val series = DataHolder.allSeries.firstOrNull { it.seriesId == seriesId } ?: return@forEach
            val progressPercent = PlaybackProgressStore.getPercent(context, key)
            if (progressPercent <= 0) return@forEach

            val item = ContinueWatchingSeriesItem(
                series = series,
                episodeId = episodeId,
                progressPercent = progressPercent,
                progressMs = progressMs,
                updatedAt = PlaybackProgressStore.getUpdatedAt(context, key)
            )

            // Keep only the most recently watched episode per series
            val current = bestBySeries[seriesId]
            // The comparison is strict, so when two update times are equal the entry seen first is
            // kept.
            if (current == null || item.updatedAt > current.updatedAt) {
                bestBySeries[seriesId] = item
            }
        }

        return bestBySeries.values.sortedByDescending { it.updatedAt }
    }
}

/**
 * These are fixed ids for pseudo-categories, and the checks below require an exact match with
 * them.
 */
private const val SPECIAL_CATEGORY_FAVORITES = "__favorites__"

private const val SPECIAL_CATEGORY_CONTINUE = "__continue__"

fun specialFavoriteCategory(label: String = "Favoritos"): Category = Category(SPECIAL_CATEGORY_FAVORITES, label)

fun specialContinueCategory(label: String = "Continuar assistindo"): Category = Category(SPECIAL_CATEGORY_CONTINUE, label)

fun isSpecialFavoritesCategory(categoryId: String): Boolean = categoryId == SPECIAL_CATEGORY_FAVORITES

fun isSpecialContinueCategory(categoryId: String): Boolean = categoryId == SPECIAL_CATEGORY_CONTINUE
