/*
 * Drops movies whose trimmed, lowercased name is in featuredNames, which must store names in that
 * form.
 */
package com.galrebex

internal class TrendingNotFeaturedFilter(private val featuredNames: Set<String>) : (VodStream) -> Boolean {
    override fun invoke(movie: VodStream): Boolean =
        movie.name.trim().lowercase() !in featuredNames
}
