/*
 * Holds the TMDB API key and image base URLs for original size and the 500, 780 and 1280 widths.
 */
package com.galrebex

object TmdbConfig {
    const val API_KEY = "YOUR_TMDB_API_KEY"
    const val IMAGE_BASE_ORIGINAL = "https://image.tmdb.org/t/p/original"
    const val IMAGE_BASE_W1280 = "https://image.tmdb.org/t/p/w1280"
    const val IMAGE_BASE_W500 = "https://image.tmdb.org/t/p/w500"
    const val IMAGE_BASE_W780 = "https://image.tmdb.org/t/p/w780"
}
