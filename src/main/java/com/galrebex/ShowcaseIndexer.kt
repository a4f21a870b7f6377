/*
 * Builds the cards shown in each horizontal tab from the in-memory catalog in DataHolder and saves
 * each tab's list with ShowcaseDatabase.saveTab. indexAll runs the tabs in a fixed order. It
 * builds the adult-filtered series pool once and passes it to the series, novelas and anime steps.
 * indexAllAsync and indexAnimeAsync run the same work on a new thread. The series-based tabs start
 * from preferred picks, and expandTo tops them up from the pool without repeating a seriesId. The
 * movie and kids tabs read VOD data directly, and each tab whose source is empty is saved as an
 * empty list.
 */
package com.galrebex

import android.content.Context
import android.util.Log

/**
 * Indexes the content of the horizontal tabs into SQLite.
 */
object ShowcaseIndexer {

    private const val TAG = "ShowcaseIndexer"

    const val TAB_HIGHLIGHTS = "highlights"
    const val TAB_MOVIES = "movies"
    const val TAB_SERIES = "series"
    const val TAB_NOVELAS = "novelas"
    const val TAB_ANIME = "anime"
    const val TAB_KIDS = "kids"

    /**
     * These are card limits per tab. SERIES, NOVELAS and ANIME cap expandTo, and KIDS_COUNT is
     * both the limit given to selectKidsVodMovies and the final take.
     */
    private const val MOVIES_COUNT = 3
    private const val SERIES_COUNT = 3
    private const val NOVELAS_COUNT = 3
    private const val ANIME_COUNT = 5
    private const val KIDS_COUNT = 7

    fun indexAllAsync(context: Context, onDone: (() -> Unit)? = null) {
        // The catch logs only the exception message. onDone runs after it either way, so the
        // callback fires even when indexing failed, and it runs on this worker thread rather than
        // the caller's.
        Thread {
            try {
                indexAll(context)
            } catch (e: Exception) {
                Log.e(TAG, "indexAllAsync: ${e.message}")
            }
            onDone?.invoke()
        }.apply {
            name = TAG
            priority = Thread.NORM_PRIORITY - 1
        }.start()
    }

    fun indexAll(context: Context) {
        val db = ShowcaseDatabase.get(context)
        indexMovies(db)
        // The pool is built once here and shared, so the three series tabs don't each rebuild it
        // through their default argument.
        val safeSeries = safeSeriesPool()
        indexSeries(db, safeSeries)
        indexNovelas(db, safeSeries)
        indexAnime(db, safeSeries)
        indexKids(db)
        Log.i(TAG, "Indexacao completa. Todas as abas gravadas no SQLite.")
    }

    fun indexAnimeAsync(context: Context, onDone: (() -> Unit)? = null) {
        Thread {
            try {
                indexAnime(ShowcaseDatabase.get(context))
            } catch (e: Exception) {
                Log.e(TAG, "indexAnimeAsync: ${e.message}")
            }
            onDone?.invoke()
        }.apply { name = "AnimeIndexer" }.start()
    }

    private fun indexMovies(db: ShowcaseDatabase) {
        val cats = DataHolder.vodCategories
        val all = DataHolder.allMovies
        if (all.isEmpty()) {
            db.saveTab(TAB_MOVIES, emptyList())
            return
        }

        // These are the ids of categories whose names count as adult. A movie is excluded if any
        // category CatalogMembership reports for it is in this set.
        val restricted = cats
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .map { it.categoryId }
            .toSet()

        val cat2026 = cats.firstOrNull {
            CategoryNameUtils.categoryContainsKeyword(it.categoryName, "2026")
        }
        val catCinema = cats.firstOrNull {
            CategoryNameUtils.categoryContainsKeyword(it.categoryName, "Cinema")
        }

        // When no category name contains "2026", the second filter passes every movie, so the
        // banner list becomes the first four non-restricted movies. The cinema list works the same
        // way with two movies.
        val bannerMovies = all.asSequence()
            .filter { CatalogMembership.categories(it).none { c -> c in restricted } }
            .filter { cat2026 == null || CatalogMembership.matches(it, cat2026.categoryId) }
            .take(4)
            .toList()

        val cinemaMovies = all.asSequence()
            .filter { CatalogMembership.categories(it).none { c -> c in restricted } }
            .filter { catCinema == null || CatalogMembership.matches(it, catCinema.categoryId) }
            .take(2)
            .toList()

        val fallback = all.asSequence()
            .filter { CatalogMembership.categories(it).none { c -> c in restricted } }
            .take(4)
            .toList()

        val slots = MovieShowcasePlan.slots(bannerMovies, cinemaMovies, fallback)
        val cards = slots.mapIndexed { index, vod ->
            val icon = if (index < 4) {
                vod.backdropPath?.firstOrNull { it.isNotBlank() } ?: vod.streamIcon
            } else {
                vod.streamIcon?.takeIf { it.isNotBlank() }
                    ?: vod.backdropPath?.firstOrNull { it.isNotBlank() }
            }
            ShowcaseDatabase.ShowcaseCard(
                itemId = vod.streamId,
                name = vod.name,
                coverUrl = icon,
                extra1 = vod.categoryId,
                extra2 = vod.containerExtension,
                itemType = "vod"
            )
        }
        db.saveTab(TAB_MOVIES, cards)
    }

    private fun indexSeries(db: ShowcaseDatabase, pool: List<SeriesStream> = safeSeriesPool()) {
        if (pool.isEmpty()) {
            db.saveTab(TAB_SERIES, emptyList())
            return
        }
        val cats = DataHolder.seriesCategories
        val catBanner = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf(
            "Netflix", "Disney", "Prime", "HBO", "Apple", "Star", "Paramount", "Max",
            "Discovery", "Series", "Séries", "Série"
        ))
        val novelaIds = CategoryNameUtils.novelaSeriesCategoryIds(cats)
        val catGlobo = CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf(
            "Globo", "Globoplay", "Brasil", "Nacional"
        ))

        val preferred = mutableListOf<SeriesStream>()
        // Preferred picks are added in this order: streaming-platform category, novela category,
        // then the Globo or national category. Each pick is the first pool series in that category
        // and is skipped if its seriesId is already listed. The pool's categoryId is trimmed
        // before the comparison.
        catBanner?.let { category ->
            pool.firstOrNull { it.categoryId?.trim() == category.categoryId }?.let { preferred.add(it) }
        }
        if (novelaIds.isNotEmpty()) {
            pool.firstOrNull { it.categoryId?.trim()?.let { id -> id in novelaIds } == true }?.let { serie ->
                if (preferred.none { it.seriesId == serie.seriesId }) preferred.add(serie)
            }
        }
        catGlobo?.let { category ->
            pool.firstOrNull { it.categoryId?.trim() == category.categoryId }?.let { serie ->
                if (preferred.none { it.seriesId == serie.seriesId }) preferred.add(serie)
            }
        }

        // Example: if only the platform pick is found, preferred has 1 series and expandTo appends
        // the first 2 other pool series, giving 3.
        val selected = expandTo(preferred, pool, SERIES_COUNT)
        val cards = selected.map { it.toCard() }
        db.saveTab(TAB_SERIES, cards)
    }

    private fun indexNovelas(db: ShowcaseDatabase, pool: List<SeriesStream> = safeSeriesPool()) {
        if (pool.isEmpty()) {
            db.saveTab(TAB_NOVELAS, emptyList())
            return
        }
        val cats = DataHolder.seriesCategories
        val novelaIds = CategoryNameUtils.novelaSeriesCategoryIds(cats)
        // Without novela categories, this is simply the first three pool series, so the tab
        // repeats the start of the pool.
        val preferred = if (novelaIds.isNotEmpty()) {
            pool.asSequence()
                .filter { it.categoryId?.trim()?.let { id -> id in novelaIds } == true }
                .take(NOVELAS_COUNT)
                .toList()
        } else {
            pool.take(NOVELAS_COUNT)
        }
        val selected = expandTo(preferred, pool, NOVELAS_COUNT)
        val cards = selected.map { it.toCard() }
        db.saveTab(TAB_NOVELAS, cards)
    }

    /**
     * Anime: SERIES catalog only (not VOD movies).
     * Fills up to 5 series with the rest of the pool.
     */
    private fun indexAnime(db: ShowcaseDatabase, pool: List<SeriesStream> = safeSeriesPool()) {
        if (pool.isEmpty()) {
            db.saveTab(TAB_ANIME, emptyList())
            return
        }
        val cats = DataHolder.seriesCategories
        val animeCatIds = CategoryNameUtils.animeSeriesCategoryIds(cats)
        val fromCategories = pool.asSequence()
            .filter { CategoryNameUtils.isAnimeSeriesStream(it, animeCatIds) }
            .take(ANIME_COUNT)
            .toList()

        // The title search runs only when categories yield fewer than five. It matches
        // case-insensitive substrings and excludes series already matched by category.
        val fromTitles = if (fromCategories.size >= ANIME_COUNT) {
            emptyList()
        } else {
            pool.asSequence()
                .filter {
                    !CategoryNameUtils.isAnimeSeriesStream(it, animeCatIds) &&
                        (it.name.contains("anime", true) ||
                            it.name.contains("crunchyroll", true) ||
                            it.name.contains("crunchy", true))
                }
                .take(ANIME_COUNT)
                .toList()
        }

        // Example: 3 category matches plus 4 title matches make 7, and distinctBy keeps each
        // seriesId's first occurrence. expandTo then keeps the first 5, or pads from the pool when
        // fewer than 5 remain.
        val merged = (fromCategories + fromTitles)
            .distinctBy { it.seriesId }
        val selected = expandTo(merged, pool, ANIME_COUNT)

        val cards = selected.map { it.toCard() }
        db.saveTab(TAB_ANIME, cards)
    }

    private fun indexKids(db: ShowcaseDatabase) {
        val movies = CategoryNameUtils.selectKidsVodMovies(
            DataHolder.allMovies,
            DataHolder.vodCategories,
            limit = KIDS_COUNT
        )
        // Kids cards use streamIcon only, with no backdrop fallback. The take below caps the list
        // at seven whatever selectKidsVodMovies returns.
        if (movies.isEmpty()) {
            db.saveTab(TAB_KIDS, emptyList())
            return
        }
        val cards = movies.take(KIDS_COUNT).map { vod ->
            ShowcaseDatabase.ShowcaseCard(
                itemId = vod.streamId,
                name = vod.name,
                coverUrl = vod.streamIcon,
                extra1 = vod.categoryId,
                extra2 = vod.containerExtension,
                itemType = "vod"
            )
        }
        db.saveTab(TAB_KIDS, cards)
    }

    internal fun safeSeriesPool(): List<SeriesStream> {
        if (DataHolder.allSeries.isEmpty()) return emptyList()
        val restricted = DataHolder.seriesCategories
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .map { it.categoryId.trim() }
            .toSet()
        // A series is kept when its categoryId is null, since let yields null and null != false is
        // true. It is also kept when the trimmed id is empty or not restricted. If every series
        // would be removed, the unfiltered list is returned instead.
        return DataHolder.allSeries.filter { it.categoryId?.trim()?.let { id -> id.isEmpty() || id !in restricted } != false }
            .ifEmpty { DataHolder.allSeries }
    }

    internal fun expandTo(
        preferred: List<SeriesStream>,
        full: List<SeriesStream>,
        count: Int
    ): List<SeriesStream> {
        // Duplicates in preferred are removed first, and an oversized preferred list is cut to
        // count. Otherwise full is walked in order, appending series whose seriesId isn't present
        // yet. The result can stay shorter than count when full has too few distinct series.
        val result = preferred.distinctBy { it.seriesId }.toMutableList()
        if (result.size >= count) return result.take(count)
        for (serie in full) {
            if (result.size >= count) break
            if (result.none { it.seriesId == serie.seriesId }) {
                result.add(serie)
            }
        }
        return result.take(count)
    }

    /**
     * Series cards put the category id and category name in extra1 and extra2, whereas VOD cards
     * carry the category id and container extension. The cover falls back to the first non-blank
     * backdrop.
     */
    private fun SeriesStream.toCard(): ShowcaseDatabase.ShowcaseCard =
        ShowcaseDatabase.ShowcaseCard(
            itemId = seriesId,
            name = name,
            coverUrl = cover?.takeIf { it.isNotBlank() }
                ?: backdropPath?.firstOrNull { it.isNotBlank() },
            extra1 = categoryId,
            extra2 = categoryName,
            itemType = "series"
        )
}
