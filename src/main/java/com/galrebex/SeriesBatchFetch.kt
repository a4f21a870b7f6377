/*
 * Successful response bodies go through the repository's cleanSeries, while HTTP errors and thrown
 * exceptions take the same path: a warning log, then the optional callback, then an empty list.
 */
package com.galrebex

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * A batch of series, fetched per category in parallel; a failed category
 * yields an empty list.
 */
internal class SeriesBatchFetch(
    private val batch: List<String>,
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String,
    private val repository: DataRepository,
    private val onCategoryFailure: (() -> Unit)?
) {
    /**
     * Results are awaited in batch order, so the output pairs follow the batch's order, and an
     * empty batch returns an empty list.
     */
    suspend fun fetch(scope: CoroutineScope): List<Pair<String, List<SeriesStream>>> = batch
        .map { categoryId ->
            scope.async {
                val list = try {
                    val response = api.getSeriesSuspend(user, pass, categoryId = categoryId)
                    if (response.isSuccessful) {
                        repository.cleanSeries(response.body())
                    } else {
                        Log.w(repository.TAG, "Séries category_id=$categoryId HTTP ${response.code()}")
                        onCategoryFailure?.invoke()
                        emptyList()
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the generic catch, so a cancelled job ends
                    // instead of being counted as a failed category.
                    throw e
                } catch (e: Exception) {
                    Log.w(repository.TAG, "Séries category_id=$categoryId: ${e.message}")
                    onCategoryFailure?.invoke()
                    emptyList()
                }
                // A failed id still yields a pair, so there is one entry per id.
                categoryId to list
            }
        }
        .map { it.await() }
}
