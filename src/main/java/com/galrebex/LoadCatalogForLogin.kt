/*
 * Awaits four late catalog loads, then, under homeMutex, copies each non-empty result into
 * DataHolder, refreshes the home showcases when anything changed, and saves the cache. A failed
 * job counts as an empty list, and an empty list never overwrites held data. The account checks
 * drop the results if another account became active while the jobs ran.
 */
package com.galrebex

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.withLock

internal suspend fun DataRepository.loadCatalogForLogin(
    moviesJob: kotlinx.coroutines.Deferred<List<VodStream>>,
    seriesJob: kotlinx.coroutines.Deferred<List<SeriesStream>>,
    vodCategoriesJob: kotlinx.coroutines.Deferred<List<Category>>,
    seriesCategoriesJob: kotlinx.coroutines.Deferred<List<Category>>,
    account: String,
    catalogIncomplete: AtomicBoolean,
    context: Context,
    dns: String,
    user: String,
    pass: String
) {
    // A failing job yields an empty list here instead of throwing, so the other results are still
    // applied.
    val lateMovies = runCatching { moviesJob.await() }.getOrDefault(emptyList())
    val series = runCatching { seriesJob.await() }.getOrDefault(emptyList())
    val vodCategories = runCatching { vodCategoriesJob.await() }.getOrDefault(emptyList())
    val lateSeriesCategories = runCatching { seriesCategoriesJob.await() }.getOrDefault(emptyList())

    homeMutex.withLock {
        if (activeCatalogAccount != account) return@withLock
        if (homeAccount != account) return@withLock

        var changed = false
        if (vodCategories.isNotEmpty() && DataHolder.vodCategories != vodCategories) {
            DataHolder.vodCategories = vodCategories
            changed = true
        }
        if (lateSeriesCategories.isNotEmpty() && DataHolder.seriesCategories != lateSeriesCategories) {
            DataHolder.seriesCategories = lateSeriesCategories
            changed = true
        }
        // Movie/series lists are compared by reference, not by content.
        if (lateMovies.isNotEmpty() && DataHolder.allMovies !== lateMovies) {
            DataHolder.allMovies = lateMovies
            changed = true
        }
        if (series.isNotEmpty() && DataHolder.allSeries !== series) {
            DataHolder.allSeries = series
            changed = true
        }
        // Showcase refresh errors are logged and swallowed, so the membership invalidation and
        // cache save below still run.
        if (changed) {
            DataHolder.catalogGeneration = System.currentTimeMillis()
            try {
                ShowcaseIndexer.indexAll(context)
                publishHomeTabs(context, account)
                HomeArtworkPreloader.start(context)
            } catch (t: Throwable) {
                Log.e(TAG, "Não atualizou vitrines após lista tardia", t)
            }
        }

        if (catalogIncomplete.get()) {
            CatalogDiskCache.invalidateMembership(context)
        }
        // Completeness reads the lists DataHolder now holds, not this call's results. For example,
        // an empty series result keeps earlier series, which still count as present.
        val cacheComplete = !catalogIncomplete.get() &&
            DataHolder.vodCategories.isNotEmpty() &&
            DataHolder.seriesCategories.isNotEmpty() &&
            DataHolder.allMovies.isNotEmpty() &&
            DataHolder.allSeries.isNotEmpty()
        saveToCache(context, dns, user, pass, cacheComplete)
    }
}
