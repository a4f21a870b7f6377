/*
 * Predicate that keeps series streams sharing a category; in anime context a stream's categoryId
 * must be in animeIds.
 */
package com.galrebex

private class SeriesSameCategoryFilter(
    private val isAnimeContext: Boolean,
    private val animeIds: Set<String>,
    private val activity: SeriesDetailsActivity
) : (SeriesStream) -> Boolean {
    override fun invoke(stream: SeriesStream): Boolean {
        return if (isAnimeContext) {
            animeIds.contains(stream.categoryId)
        } else {
            val currentCategoryId: String? = activity.currentCategoryId
            // A null or blank current category applies no filter, so every stream passes.
            if (currentCategoryId.isNullOrBlank()) {
                true
            } else {
                stream.categoryId == activity.currentCategoryId
            }
        }
    }
}
