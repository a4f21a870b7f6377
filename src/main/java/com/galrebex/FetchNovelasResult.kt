/*
 * Picks up to three series for the novela showcase, plus the ids of a Globo category and an
 * international category. Series from novela categories come first. The rest of the shuffle pool
 * follows, and expandSeriesToCardCount fills the three slots.
 */
package com.galrebex

internal suspend fun MainActivity.fetchNovelasResult(): NovelasShowcase {
    val pool = resolveShowcasePool()
    val cats = DataHolder.seriesCategories
    val novelaCatIds = CategoryNameUtils.novelaSeriesCategoryIds(cats)
    // With no novela categories, the whole pool is treated as matching.
    val fromNovelaCats = if (novelaCatIds.isNotEmpty()) {
        pool.filter { s -> s.categoryId?.trim()?.let { novelaCatIds.contains(it) } == true }
    } else {
        pool
    }
    // distinctBy keeps first occurrences, so a series in both lists keeps its earlier novela
    // position.
    val primary = (fromNovelaCats + pool).distinctBy { it.seriesId }
    var out = expandSeriesToCardCount(primary, pool, 3)
    val globoCat = cats.find { CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Globo") }
    val intlCat = cats.find {
        CategoryNameUtils.categoryContainsAnyKeyword(
            it.categoryName,
            listOf("Internacional", "Mexico", "Turca", "Turco", "Mexicana", "Colombiana")
        )
    }
    return NovelasShowcase(
        out.getOrNull(0),
        out.getOrNull(1),
        out.getOrNull(2),
        globoCat?.categoryId,
        intlCat?.categoryId
    )
}
