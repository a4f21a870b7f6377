/*
 * Builds a partial VOD snapshot from at most three non-adult categories and stores it in the
 * shared holder. The repository can publish intermediate snapshots through the callback and can
 * set the shared incomplete flag.
 */
package com.galrebex

import kotlin.jvm.internal.Ref

class LowRamVodSnapshotLoader(
    private val repository: DataRepository,
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String,
    private val incomplete: Ref.BooleanRef,
) {
    suspend operator fun invoke() {
        // The repository's return value replaces any intermediate value that publishSnapshot
        // stored. The snapshot starts empty instead of from the current allMovies.
        DataHolder.allMovies =
            repository.fetchVodSnapshot(
                api = api,
                user = user,
                pass = pass,
                // only the first three non-adult categories are fetched
                categories = DataHolder.vodCategories
                    .filter { !CategoryNameUtils.isAdultCategoryName(it.categoryName) }
                    .take(3),
                existingSnapshot = emptyList(),
                publishSnapshot = { DataHolder.allMovies = it },
                onIncomplete = { incomplete.element = true },
            )
    }
}
