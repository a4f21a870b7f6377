/*
 * Suspending step that runs a fetched VOD list through cleanMovies and tags it with its category.
 * It merges the list into the shared catalog and hands the tagged list to a callback on the main
 * handler. The merge and the cache save run under categoryMergeMutex.
 */
package com.galrebex

import kotlinx.coroutines.sync.withLock

internal class VodStreamMerge(
    private val repository: DataRepository,
    private val body: List<VodStream>,
    private val categoryId: String,
    private val requestAccount: String,
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val callback: (List<VodStream>) -> Unit,
) {
    suspend operator fun invoke() {
        val movies = repository.cleanMovies(body)
        // Category "0" is passed through untagged and never merged into the catalog
        val tagged = if (categoryId == "0") {
            movies
        } else {
            movies.map { CatalogMembership.assign(it, categoryId) }
        }
        // An empty cleaned list skips the lock, the merge and the save entirely.
        if (movies.isNotEmpty() && categoryId != "0") {
            repository.categoryMergeMutex.withLock {
                // The account is re-checked under the lock, so a request for an account that is no
                // longer active changes nothing.
                if (repository.activeCatalogAccount == requestAccount) {
                    DataHolder.allMovies = CatalogMembership.mergeMovies(DataHolder.allMovies, listOf(categoryId to movies))
                    // The generation always increases: with an old value of 1000 and a clock
                    // reading of 900, it becomes 1001.
                    DataHolder.catalogGeneration = maxOf(System.currentTimeMillis(), DataHolder.catalogGeneration + 1)
                    repository.saveToCache(
                        UnitVApp.instance.applicationContext,
                        dns,
                        user,
                        pass,
                        false,
                    )
                }
            }
        }
        repository.mainHandler.post {
            // The account is checked again at post time; a switch in between yields an empty list
            // instead.
            if (repository.activeCatalogAccount == requestAccount) {
                callback(tagged)
            } else {
                callback(emptyList())
            }
        }
    }
}
