package com.galrebex

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetches each VOD category in the batch in parallel and returns the cleaned streams per category id.
 * A failed category yields an empty list, and [onCategoryFailure] is invoked once for it
 * (HTTP error or exception).
 */
internal suspend fun fetchVodSnapshotResults(
    batch: List<String>,
    api: XtreamApiService,
    user: String,
    pass: String,
    repository: DataRepository,
    onCategoryFailure: (() -> Unit)? = null
): List<Pair<String, List<VodStream>>> = coroutineScope {
    // One async per category; awaiting in map order keeps results in batch order, and a duplicate
    // id is fetched and listed twice.
    batch.map { catId ->
        async {
            fetchVodSnapshotCategory(api, user, pass, catId, repository, onCategoryFailure)
        }
    }.map { it.await() }
}

private suspend fun fetchVodSnapshotCategory(
    api: XtreamApiService,
    user: String,
    pass: String,
    catId: String,
    repository: DataRepository,
    onCategoryFailure: (() -> Unit)?
): Pair<String, List<VodStream>> {
    return try {
        val response = api.getVodStreamsSuspend(user, pass, categoryId = catId)
        if (response.isSuccessful)
            catId to repository.cleanMovies(response.body())
        else {
            Log.w(repository.TAG, "VOD category_id=$catId HTTP ${response.code()}")
            onCategoryFailure?.invoke()
            catId to emptyList()
        }
    } catch (e: CancellationException) {
        // Rethrow cancellation so the enclosing coroutineScope can stop; the generic catch below
        // would otherwise turn it into an empty result.
        throw e
    } catch (e: Exception) {
        Log.w(repository.TAG, "VOD category_id=$catId: ${e.message}")
        onCategoryFailure?.invoke()
        catId to emptyList()
    }
}
