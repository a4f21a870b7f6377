/*
 * Keeps movies with a non-blank name and either a non-blank streamIcon or a non-empty
 * backdropPath.
 */
package com.galrebex

internal class TrendingArtworkFilter : (VodStream) -> Boolean {
    override fun invoke(movie: VodStream): Boolean =
        movie.name.isNotBlank() &&
            (movie.streamIcon?.isNotBlank() == true ||
                movie.backdropPath?.isNotEmpty() == true)
}
