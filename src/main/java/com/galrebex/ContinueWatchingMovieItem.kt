/*
 * Pairs a movie with its saved progress percent, milliseconds and update time.
 */
package com.galrebex

data class ContinueWatchingMovieItem(
    val movie: VodStream,
    val progressPercent: Int,
    val progressMs: Long,
    val updatedAt: Long
)
