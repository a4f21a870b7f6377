/*
 * Normalises stream category ids, decides whether a movie or series belongs to a queried category,
 * and folds per-category query results into one deduplicated list keyed by stream or series id.
 * The ids helper feeds categories, and both matches and assign build on categories. The
 * accumulators call assign on each incoming item and merge its category ids into any item already
 * held. Global items seed each accumulator first, so their non-blank fields win over later
 * per-category copies, and snapshot returns items in first-seen id order.
 */
package com.galrebex

/**
 * Reads, matches, assigns and merges the category relationships of catalog streams.
 *
 * Streams may carry one category, multiple categories, or appear as duplicate
 * catalog items under other categories.
 */
object CatalogMembership {
    /**
     * Splits on comma, semicolon or pipe, strips brackets and quotes, drops blanks and "0", and
     * keeps first-occurrence order. For example, primary "5" with additional ["[5, 7]"] gives
     * ["5", "7"].
     */
    private fun ids(primary: String?, additional: List<String>?): List<String> =
        (listOfNotNull(primary) + additional.orEmpty())
            .flatMap { it.split(',', ';', '|') }
            .map { it.trim().trim('[', ']', '"', '\'').trim() }
            .filter { it.isNotEmpty() && it != "0" }
            .distinct()

    fun categories(movie: VodStream): List<String> =
        ids(movie.categoryId, movie.categoryIds)

    fun categories(series: SeriesStream): List<String> =
        ids(series.categoryId, series.categoryIds)

    /**
     * Category "0" matches every movie. The query id is only trimmed, not stripped of brackets or
     * quotes the way stored ids are.
     */
    fun matches(movie: VodStream, categoryId: String): Boolean =
        categoryId == "0" || categories(movie).any { it == categoryId.trim() }

    fun matches(
        series: SeriesStream,
        categoryId: String,
        categoryName: String? = null
    ): Boolean {
        if (categoryId == "0" || categories(series).any { it == categoryId.trim() }) return true
        // The name fallback applies only when the series has no usable ids, so an id mismatch is
        // final once any id exists, and both names must be non-blank to compare.
        if (categories(series).isNotEmpty()) return false
        return categoryName?.isNotBlank() == true &&
            series.categoryName?.isNotBlank() == true &&
            CategoryNameUtils.normalizeForMatch(series.categoryName) ==
            CategoryNameUtils.normalizeForMatch(categoryName)
    }

    fun assign(movie: VodStream, queriedCategory: String): VodStream {
        // The queried id is appended last, so existing ids keep their order and an id already
        // present is not repeated. categoryId keeps its non-blank value or falls back to the first
        // membership entry, and is null when there is none.
        val membership = (categories(movie) + queriedCategory.trim())
            .filter { it.isNotEmpty() && it != "0" }
            .distinct()
        return movie.copy(
            categoryId = movie.categoryId?.takeIf { it.isNotBlank() } ?: membership.firstOrNull(),
            categoryIds = membership
        )
    }

    fun assign(series: SeriesStream, queriedCategory: String): SeriesStream {
        val membership = (categories(series) + queriedCategory.trim())
            .filter { it.isNotEmpty() && it != "0" }
            .distinct()
        return series.copy(
            categoryId = series.categoryId?.takeIf { it.isNotBlank() } ?: membership.firstOrNull(),
            categoryIds = membership
        )
    }

    fun mergeMovies(
        global: List<VodStream>,
        categoryResults: Iterable<Pair<String, List<VodStream>>>
    ): List<VodStream> {
        val accumulator = MovieAccumulator(global)
        categoryResults.forEach { (categoryId, items) ->
            accumulator.add(categoryId, items)
        }
        return accumulator.snapshot()
    }

    fun mergeSeries(
        global: List<SeriesStream>,
        categoryResults: Iterable<Pair<String, List<SeriesStream>>>
    ): List<SeriesStream> {
        val accumulator = SeriesAccumulator(global)
        categoryResults.forEach { (categoryId, items) ->
            accumulator.add(categoryId, items)
        }
        return accumulator.snapshot()
    }

    class MovieAccumulator(global: List<VodStream>) {
        private val merged = LinkedHashMap<Int, VodStream>()

        init {
            // Global items are taken as-is; later duplicates replace earlier ones
            global.forEach { if (it.streamId > 0) merged[it.streamId] = it }
        }

        fun add(categoryId: String, movies: List<VodStream>) {
            movies.forEach { incoming ->
                if (incoming.streamId <= 0) return@forEach
                val tagged = assign(incoming, categoryId)
                val previous = merged[incoming.streamId]
                // For a repeat id, the held item's non-blank fields win and only gaps are filled
                // from the tagged copy. For example, held ids [3] merged with a query for "8" give
                // [3, 8].
                merged[incoming.streamId] = when (previous) {
                    null -> tagged
                    else -> previous.copy(
                        streamIcon = previous.streamIcon?.takeIf { it.isNotBlank() } ?: tagged.streamIcon,
                        backdropPath = previous.backdropPath?.takeIf { it.isNotEmpty() } ?: tagged.backdropPath,
                        containerExtension = previous.containerExtension?.takeIf { it.isNotBlank() }
                            ?: tagged.containerExtension,
                        categoryId = previous.categoryId?.takeIf { it.isNotBlank() } ?: tagged.categoryId,
                        categoryIds = (categories(previous) + categories(tagged)).distinct()
                    )
                }
            }
        }

        /**
         * The values are copied into a new list, so later add calls do not change a list already
         * returned.
         */
        fun snapshot(): List<VodStream> = merged.values.toList()
    }

    class SeriesAccumulator(global: List<SeriesStream>) {
        private val merged = LinkedHashMap<Int, SeriesStream>()

        init {
            // Global items are taken as-is; later duplicates replace earlier ones
            global.forEach { if (it.seriesId > 0) merged[it.seriesId] = it }
        }

        fun add(categoryId: String, series: List<SeriesStream>) {
            series.forEach { incoming ->
                if (incoming.seriesId <= 0) return@forEach
                val tagged = assign(incoming, categoryId)
                val previous = merged[incoming.seriesId]
                // This uses the same merge rule as movies, and also keeps the held categoryName
                // unless it is blank.
                merged[incoming.seriesId] = when (previous) {
                    null -> tagged
                    else -> previous.copy(
                        cover = previous.cover?.takeIf { it.isNotBlank() } ?: tagged.cover,
                        backdropPath = previous.backdropPath?.takeIf { it.isNotEmpty() } ?: tagged.backdropPath,
                        categoryId = previous.categoryId?.takeIf { it.isNotBlank() } ?: tagged.categoryId,
                        categoryName = previous.categoryName?.takeIf { it.isNotBlank() } ?: tagged.categoryName,
                        categoryIds = (categories(previous) + categories(tagged)).distinct()
                    )
                }
            }
        }

        fun snapshot(): List<SeriesStream> = merged.values.toList()
    }
}
