/*
 * Handles the series request for one category in a chain that DataRepository drives. On either
 * outcome it calls aggregateSeriesPerCategoryStep with index + 1, so each category's reply comes
 * before the next step begins. The shared chunks list collects category id and cleaned series
 * pairs across steps.
 */
package com.galrebex

import android.os.Handler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SeriesStepCallback(
    private val chunks: MutableList<Pair<String, List<SeriesStream>>>,
    private val catId: String,
    private val repository: DataRepository,
    private val index: Int,
    private val categories: List<Category>,
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val main: Handler,
    private val onDone: () -> Unit,
    private val api: XtreamApiService,
) : Callback<List<SeriesStream>> {
    override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
        // A non-2xx status or a null body counts as an empty category, so catId is still recorded
        // with no series.
        val chunk = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
        chunks.add(catId to repository.cleanSeries(chunk))
        DataRepository.aggregateSeriesPerCategoryStep(
            categories,
            chunks,
            repository,
            dns,
            user,
            pass,
            main,
            onDone,
            api,
            index + 1,
        )
    }

    override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
        // A network failure adds no chunk for this category but still moves the chain on instead
        // of stalling it.
        DataRepository.aggregateSeriesPerCategoryStep(
            categories,
            chunks,
            repository,
            dns,
            user,
            pass,
            main,
            onDone,
            api,
            index + 1,
        )
    }
}
