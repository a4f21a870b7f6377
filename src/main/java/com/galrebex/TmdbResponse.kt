/*
 * Carries the TMDB result list, defaulting to an empty list.
 */
package com.galrebex

data class TmdbResponse(
    val results: List<TmdbMovie> = emptyList()
)
