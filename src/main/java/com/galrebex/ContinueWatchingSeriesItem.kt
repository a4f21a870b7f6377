/*
 * Pairs a series and episode id with saved progress percent, milliseconds and update time.
 */
package com.galrebex

data class ContinueWatchingSeriesItem(
    val series: SeriesStream,
    val episodeId: String,
    val progressPercent: Int,
    val progressMs: Long,
    val updatedAt: Long
)
