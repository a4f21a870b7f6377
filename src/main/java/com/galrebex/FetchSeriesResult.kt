/*
 * Builds the series showcase from the shuffle pool. It takes at most one series from each of a
 * streaming-style category, any novela category and a national category, in that order, and skips
 * repeats. expandSeriesToCardCount then fills up to three cards from the pool.
 */
package com.galrebex

internal suspend fun MainActivity.fetchSeriesResult(): SeriesShowcase {
    val pool = resolveShowcasePool()
    // An empty pool yields three empty slots without searching the categories.
    if (pool.isEmpty()) return SeriesShowcase(null, null, null)

    val cats = DataHolder.seriesCategories
    val streamingCat = CategoryNameUtils.findSeriesCategoryByKeywords(
        cats,
        listOf("Netflix", "Disney", "Prime", "HBO", "Apple", "Star", "Paramount", "Max", "Discovery", "Series", "Séries", "Série")
    )
    val novelaIds = CategoryNameUtils.novelaSeriesCategoryIds(cats)
    val globoCat = CategoryNameUtils.findSeriesCategoryByKeywords(
        cats,
        listOf("Globo", "Globoplay", "Brasil", "Nacional")
    )

    // Order of insertion decides card order: streaming first, then novela, then Globo or national.
    val preferred = mutableListOf<SeriesStream>()
    // Adds the first pool entry of the given category, unless that series is already picked
    fun addFromCategoryId(catId: String?) {
        pool.firstOrNull { it.categoryId?.trim() == catId }?.let { s ->
            if (preferred.none { it.seriesId == s.seriesId }) preferred.add(s)
        }
    }

    streamingCat?.let { addFromCategoryId(it.categoryId) }
    // Takes the first pool series in any novela category, not one per category.
    if (novelaIds.isNotEmpty()) {
        pool.firstOrNull { s -> s.categoryId?.trim()?.let { novelaIds.contains(it) } == true }?.let { s ->
            if (preferred.none { it.seriesId == s.seriesId }) preferred.add(s)
        }
    }
    globoCat?.let { addFromCategoryId(it.categoryId) }

    val out = expandSeriesToCardCount(preferred, pool, 3)
    return SeriesShowcase(out.getOrNull(0), out.getOrNull(1), out.getOrNull(2))
}
