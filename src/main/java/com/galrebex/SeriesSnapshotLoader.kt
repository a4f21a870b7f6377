/*
 * Builds one account's series catalog from two already-started jobs. The global series list is
 * awaited and published early as a bootstrap. The categories are then awaited and passed, along
 * with that list, to repository.fetchSeriesSnapshot. An incomplete fetch sets the shared
 * catalogIncomplete flag.
 */
package com.galrebex

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class SeriesSnapshotLoader(
    private val globalSeriesJob: Deferred<List<SeriesStream>>,
    private val repository: DataRepository,
    private val account: String,
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String,
    private val seriesCategoriesJob: Deferred<List<Category>>,
    private val catalogIncomplete: AtomicBoolean
) {
    suspend operator fun invoke(scope: CoroutineScope): List<SeriesStream> {
        val globalSeriesBootstrap = globalSeriesJob.await()
        // An empty bootstrap is not published, and nothing is written once another account has
        // become the active catalog.
        if (globalSeriesBootstrap.isNotEmpty() &&
            repository.activeCatalogAccount == account) {
            DataHolder.allSeries = globalSeriesBootstrap
        }
        val seriesCategories = seriesCategoriesJob.await()
        return repository.fetchSeriesSnapshot(
            api = api,
            user = user,
            pass = pass,
            categories = seriesCategories,
            useLowRamMode = false,
            existingSnapshot = globalSeriesBootstrap,
            publishSnapshot = { fresh ->
                if (repository.activeCatalogAccount == account &&
                    DataHolder.allSeries.isEmpty()
                ) {
                    // The fresh snapshot only fills an empty list, so an already published
                    // bootstrap stays in place.
                    DataHolder.allSeries = fresh
                }
            },
            onIncomplete = { catalogIncomplete.set(true) }
        )
    }
}
