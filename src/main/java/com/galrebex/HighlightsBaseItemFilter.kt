/*
 * Keeps a VodStream in cat2026's category unless any category CatalogMembership reports for it is
 * restricted.
 */
package com.galrebex

internal class HighlightsBaseItemFilter(
    private val cat2026: Category,
    private val restricted: Set<String>
) : (VodStream) -> Boolean {
    override fun invoke(movie: VodStream): Boolean =
        CatalogMembership.matches(movie, cat2026.categoryId) &&
            CatalogMembership.categories(movie).none { it in restricted }
}
