package com.galrebex

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Waits for the global movie catalog and the VOD categories, then builds the VOD snapshot.
 * The global catalog, when not empty, is published to DataHolder before the snapshot.
 */
internal suspend fun DataRepository.fetchMoviesCatalog(
    globalMoviesJob: kotlinx.coroutines.Deferred<List<VodStream>>,
    account: String,
    api: XtreamApiService,
    user: String,
    pass: String,
    vodCategoriesJob: kotlinx.coroutines.Deferred<List<Category>>,
    catalogIncomplete: AtomicBoolean
): List<VodStream> {
    // These awaits are not wrapped, so a failed job throws out of this function.
    val global = globalMoviesJob.await()
    if (global.isNotEmpty() && activeCatalogAccount == account) {
        DataHolder.allMovies = global
    }

    val vodCategories = vodCategoriesJob.await()
    return fetchVodSnapshot(
        api = api,
        user = user,
        pass = pass,
        categories = vodCategories,
        existingSnapshot = global,
        publishSnapshot = { first ->
            if (activeCatalogAccount == account && DataHolder.allMovies.isEmpty()) {
                DataHolder.allMovies = first
            }
        },
        onIncomplete = { catalogIncomplete.set(true) }
    )
}
