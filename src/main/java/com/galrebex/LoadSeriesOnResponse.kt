/*
 * Handles one fetched series response: it cleans the list, tags it with the requested key, merges
 * it into the shared catalog under a mutex and saves the cache, then reports back on the main
 * thread.
 */
package com.galrebex

import kotlinx.coroutines.sync.withLock

internal suspend fun DataRepository.loadSeriesOnResponse(
    body: List<SeriesStream>,
    want: String,
    requestAccount: String,
    host: String,
    user: String,
    pass: String,
    callback: (List<SeriesStream>) -> Unit
) {
    val clean = cleanSeries(body)
    // If want is "0", the cleaned list is returned untagged and nothing is merged.
    val fresh = if (want == "0") clean else clean.map { s -> CatalogMembership.assign(s, want) }
    if (clean.isNotEmpty() && want != "0") {
        categoryMergeMutex.withLock {
            if (activeCatalogAccount == requestAccount) {
                DataHolder.allSeries = CatalogMembership.mergeSeries(
                    DataHolder.allSeries, listOf(want to clean)
                )
                DataHolder.catalogGeneration = maxOf(
                    System.currentTimeMillis(), DataHolder.catalogGeneration + 1L
                )
                saveToCache(UnitVApp.instance.applicationContext, host, user, pass, false)
            }
        }
    }
    // The account is checked again on the main thread, so an account switch in the meantime gives
    // the callback an empty list.
    mainHandler.post {
        if (activeCatalogAccount == requestAccount) {
            callback(fresh)
        } else {
            callback(emptyList())
        }
    }
}
