/*
 * Rebuilds the series list from scratch after an empty bulk fetch. It fetches only a few
 * categories and writes the result straight into the shared catalog.
 */
package com.galrebex

import kotlin.jvm.internal.Ref

internal suspend fun DataRepository.lowRamSeriesFallbackTask(
    service: XtreamApiService,
    user: String,
    pass: String,
    incomplete: Ref.BooleanRef
) {
    // Adult categories are skipped, and at most three of the rest are used to keep the fallback
    // short.
    val categories = DataHolder.seriesCategories
        .filterNot { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
        .take(3)
    DataHolder.allSeries = fetchSeriesSnapshot(
        api = service,
        user = user,
        pass = pass,
        categories = categories,
        existingSnapshot = emptyList(),
        publishSnapshot = LowRamSeriesSetter,
        onIncomplete = IncompleteFlagSetter(incomplete)
    )
}
