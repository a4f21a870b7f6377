/*
 * Fills the shared movie and series catalog step by step for a low-memory login and reports
 * progress text through onStatus. Categories load first, then the bulk movie and series lists,
 * each under its own timeout. If a bulk list comes back empty, a short category-based fallback
 * runs. Finally both lists go through per-category snapshot fetches that start from whatever is
 * already held.
 */
package com.galrebex

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun DataRepository.lowRamCatalogLoginTask(
    onStatus: ((String) -> Unit)?,
    service: XtreamApiService,
    user: String,
    pass: String,
    incomplete: Ref.BooleanRef
): Boolean {
    onStatus?.invoke("Preparando categorias...")
    // An expired timeout gives null, which becomes an empty list, so a slow server does not abort
    // the login.
    DataHolder.vodCategories = withTimeoutOrNull(12_000L) {
        lowRamVodCategoriesTask(service, user, pass)
    } ?: emptyList()
    DataHolder.seriesCategories = withTimeoutOrNull(12_000L) {
        lowRamSeriesCategoriesTask(service, user, pass)
    } ?: emptyList()
    onStatus?.invoke("Baixando filmes para a biblioteca...")
    DataHolder.allMovies = withTimeoutOrNull(25_000L) {
        lowRamMoviesTask(service, user, pass)
    } ?: emptyList()
    onStatus?.invoke("Baixando séries para a biblioteca...")
    DataHolder.allSeries = withTimeoutOrNull(25_000L) {
        lowRamSeriesTask(service, user, pass)
    } ?: emptyList()

    // Short bounded fallbacks, tried only when the primary fetch produced an empty list.
    if (DataHolder.allMovies.isEmpty()) {
        withTimeoutOrNull(8_000L) {
            lowRamMoviesFallbackTask(service, user, pass, incomplete)
        }
    }
    if (DataHolder.allSeries.isEmpty()) {
        withTimeoutOrNull(8_000L) {
            lowRamSeriesFallbackTask(service, user, pass, incomplete)
        }
    }

    onStatus?.invoke("Completando categorias dos filmes...")
    // This uses the categories and lists set in the steps above, so it must run after them. The
    // shared incomplete holder is passed on for partial results.
    DataHolder.allMovies = fetchVodSnapshot(
        api = service,
        user = user,
        pass = pass,
        categories = DataHolder.vodCategories,
        existingSnapshot = DataHolder.allMovies,
        publishSnapshot = LowRamMovieSetter,
        onIncomplete = LowRamVodIncompleteFlag(incomplete)
    )

    onStatus?.invoke("Completando categorias das séries...")
    DataHolder.allSeries = fetchSeriesSnapshot(
        api = service,
        user = user,
        pass = pass,
        categories = DataHolder.seriesCategories,
        existingSnapshot = DataHolder.allSeries,
        publishSnapshot = LowRamSeriesSetter,
        onIncomplete = SeriesIncompleteFlagSetter(incomplete)
    )
    // The result is always true. Failures show only as empty lists or the incomplete flag.
    return true
}
