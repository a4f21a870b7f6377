/*
 * Keeps a VodStream when none of its categories from CatalogMembership is restricted.
 */
package com.galrebex

internal class HighlightsNotRestrictedFilter(private val restricted: Set<String>) : (VodStream) -> Boolean {
    override fun invoke(movie: VodStream): Boolean =
        CatalogMembership.categories(movie).none { it in restricted }
}
