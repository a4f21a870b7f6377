/*
 * Runs the VOD and series snapshot fetches as two async jobs in the caller's scope and returns
 * both results as a pair; both fetches share one flag, which this code only ever sets to true.
 */
package com.galrebex

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fetches the VOD and series snapshots in parallel; marks the catalog incomplete if a category fails. */
internal class CatalogFetchBlock(
    private val repository: DataRepository,
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String,
    private val vodCategories: List<Category>,
    private val catalogIncomplete: AtomicBoolean,
    private val seriesCategories: List<Category>
) {
    suspend fun run(scope: CoroutineScope): Pair<List<VodStream>, List<SeriesStream>> {
        val vodFetch = scope.async {
            repository.fetchVodSnapshot(
                api,
                user,
                pass,
                vodCategories,
                onIncomplete = { catalogIncomplete.set(true) }
            )
        }
        // This job starts before anything is awaited, so both fetches run at the same time.
        val seriesFetch = scope.async {
            repository.fetchSeriesSnapshot(
                api,
                user,
                pass,
                seriesCategories,
                prioritizeFavoriteCategories = false,
                onIncomplete = { catalogIncomplete.set(true) }
            )
        }
        // Awaiting the VOD job first only orders the waiting, not the work; the pair holds VOD
        // first and series second.
        return vodFetch.await() to seriesFetch.await()
    }
}
