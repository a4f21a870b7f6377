/*
 * Maps a Category to its categoryId, for use as a selector function.
 */
package com.galrebex

internal object CategoryIdSelector : (Category) -> String {
    override fun invoke(category: Category) = category.categoryId
}
