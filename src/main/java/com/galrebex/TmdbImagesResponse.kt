/*
 * Carries the logo images of a TMDB images reply, defaulting to an empty list.
 */
package com.galrebex

data class TmdbImagesResponse(
    val logos: List<TmdbImage> = emptyList()
)
