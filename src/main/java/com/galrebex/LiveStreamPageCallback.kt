/*
 * Handles one category's live-stream reply in a chain of requests. A successful body is merged by
 * stream id into the shared map. Control then passes to
 * DataRepository.loadLiveStreamsByCategoryAggregateNext with index + 1, whether the call succeeded
 * or failed.
 */
package com.galrebex

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveStreamPageCallback(
    private val index: Int,
    private val merged: LinkedHashMap<Int, LiveStream>,
    private val categories: List<Category>,
    private val repository: DataRepository,
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String,
    private val callback: (List<LiveStream>) -> Unit
) : Callback<List<LiveStream>> {
    override fun onResponse(call: Call<List<LiveStream>>, response: Response<List<LiveStream>>) {
        if (response.isSuccessful) {
            // Entries with a non-positive streamId are dropped. A repeated id overwrites the
            // earlier entry but keeps its first insertion position in the LinkedHashMap.
            response.body().orEmpty()
                .filter { it.streamId > 0 }
                .forEach { merged[it.streamId] = it }
        }
        DataRepository.loadLiveStreamsByCategoryAggregateNext(
            categories, merged, repository, api, user, pass, callback, index + 1
        )
    }

    /**
     * A failed call skips this category instead of ending the chain, so the merged map only lacks
     * its streams.
     */
    override fun onFailure(call: Call<List<LiveStream>>, t: Throwable) {
        DataRepository.loadLiveStreamsByCategoryAggregateNext(
            categories, merged, repository, api, user, pass, callback, index + 1
        )
    }
}
