/*
 * Groups category preferences by content type. forType matches the type string exactly and returns
 * an empty list for unknown or differently cased types.
 */
package com.galrebex

data class CategoryPreferences(
    val movies: List<CategoryPreference> = emptyList(),
    val series: List<CategoryPreference> = emptyList(),
    val kids: List<CategoryPreference> = emptyList(),
    val anime: List<CategoryPreference> = emptyList(),
    val novelas: List<CategoryPreference> = emptyList()
) {
    fun forType(type: String): List<CategoryPreference> = when (type) {
        "movies" -> movies
        "series" -> series
        "kids" -> kids
        "anime" -> anime
        "novelas" -> novelas
        else -> emptyList()
    }
}
