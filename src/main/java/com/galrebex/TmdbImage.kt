/*
 * Describes one TMDB image by file path, language code, rating and pixel size.
 */
package com.galrebex

data class TmdbImage(
    val file_path: String? = null,
    val iso_639_1: String? = null,
    val vote_average: Double? = null,
    val width: Int? = null,
    val height: Int? = null
)
