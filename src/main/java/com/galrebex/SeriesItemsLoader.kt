package com.galrebex

/** Loads the anime series items for the series cards row. */
internal class SeriesItemsLoader(
    private val activity: MainActivity,
) {
    /**
     * The count of four series is fixed here.
     */
    suspend fun load(): List<SeriesStream> = activity.selectAnimeSeriesForCards(4)
}
