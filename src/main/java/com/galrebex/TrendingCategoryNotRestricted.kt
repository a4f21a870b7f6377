/*
 * Rejects a movie if any of its CatalogMembership categories is in restrictedIds.
 */
package com.galrebex

internal class TrendingCategoryNotRestricted(private val restrictedIds: HashSet<String>) : (VodStream) -> Boolean {
    override fun invoke(movie: VodStream): Boolean =
        CatalogMembership.categories(movie).none { it in restrictedIds }
}
