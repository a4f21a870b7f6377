package com.galrebex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads VOD and series categories in parallel, falling back to the held categories when a fetch yields none.
internal suspend fun CoroutineScope.fetchVodAndSeries(
    repository: DataRepository,
    api: XtreamApiService,
    user: String,
    pass: String,
    tasks: Int,
    onProgress: (Int, Int) -> Unit,
): Pair<List<Category>, List<Category>> {
    val vodDeferred = async {
        repository.fetchCategories { api.getVodCategoriesSuspend(user, pass) }.let {
            it.ifEmpty { DataHolder.vodCategories }
        }
    }
    val seriesDeferred = async {
        repository.fetchCategories { api.getSeriesCategoriesSuspend(user, pass) }.let {
            it.ifEmpty { DataHolder.seriesCategories }
        }
    }
    // Both async fetches are already running, so awaiting vod first does not serialize them.
    val vod = vodDeferred.await()
    val series = seriesDeferred.await()
    // Progress is reported once, as step 2 of tasks, only after both lists resolve.
    onProgress(2, tasks)
    return vod to series
}
