/*
 * Holds one content request record, with snake_case property names and defaults so every field can
 * be omitted; a default instance is a pending movie request with id 0.
 */
package com.galrebex

data class ContentRequestItem(
    val id: Int = 0,
    val mac: String = "",
    val tmdb_id: Int = 0,
    val media_type: String = "movie",
    val title: String = "",
    val poster_path: String? = null,
    val backdrop_path: String? = null,
    val release_date: String? = null,
    val overview: String? = null,
    val vote_average: Double = 0.0,
    val status: String = "pending",
    val admin_note: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val added_at: String? = null,
)
