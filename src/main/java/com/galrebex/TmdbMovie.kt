/*
 * Models one TMDB movie or TV result, with helpers that pick a display title, date, year and media
 * type from fields that may be empty.
 */
package com.galrebex

data class TmdbMovie(
    val id: Int = 0,
    val title: String = "",
    val name: String? = null,
    val media_type: String? = null,
    val backdrop_path: String? = null,
    val poster_path: String? = null,
    val overview: String? = null,
    val release_date: String? = null,
    val first_air_date: String? = null,
    val vote_average: Double? = null
) {
    /**
     * A blank title falls back to name, and a null name gives "".
     */
    fun displayTitle(): String = title.ifBlank { name.orEmpty() }

    /**
     * A blank release_date falls back to first_air_date, which is used even when blank.
     */
    fun displayDate(): String = release_date?.takeIf { it.isNotBlank() }
        ?: first_air_date
        ?: ""

    /**
     * For "2021-05-03" this gives "2021", and a shorter date gives whatever characters exist.
     */
    fun displayYear(): String = displayDate().take(4)

    /**
     * The match ignores case, so "TV" gives "tv", while null or any other value gives "movie".
     */
    fun normalizedMediaType(): String {
        val raw = media_type?.lowercase()
        return when (raw) {
            "tv" -> "tv"
            "movie" -> "movie"
            else -> "movie"
        }
    }
}
