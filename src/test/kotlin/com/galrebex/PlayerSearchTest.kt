/*
 * Fills DataHolder with a small catalog before each test and clears it after. Each test then runs
 * SearchActivity the way a category screen would, with or without a search_filter extra. search
 * types the query, idles the main looper so the search runs, and returns the name shown in each
 * result row. Clicking a result checks which details screen is started and with which extras. The
 * last test calls the matches and find companions directly.
 */
package com.galrebex

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** SearchActivity as the category screens open it, over the catalog in DataHolder. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerSearchTest {

    @Before
    fun catalog() {
        // Category 9 is named as adult; movie 13 sits only there and is expected never to be
        // listed.
        DataHolder.vodCategories = listOf(Category("1", "Ação"), Category("9", "Adultos XXX"))
        DataHolder.seriesCategories = listOf(Category("2", "Drama"))
        DataHolder.allMovies = listOf(
            VodStream(name = "Missão Impossível", streamId = 11, categoryId = "1", containerExtension = "mkv"),
            VodStream(name = "A Grande Missão", streamId = 12, categoryId = "1"),
            VodStream(name = "Missão Proibida", streamId = 13, categoryId = "9"),
        )
        // The unaccented title checks that accents are ignored in both directions.
        DataHolder.allSeries = listOf(SeriesStream(name = "Missao Espacial", seriesId = 21, cover = null, categoryId = "2"))
    }

    @After
    fun clear() = DataHolder.clearStreamingData()

    private fun search(filter: String?, query: String): Pair<SearchActivity, List<String>> {
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java)
        // A null filter means no extra at all, which is how the unfiltered search is opened.
        filter?.let { intent.putExtra("search_filter", it) }
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.et_search).setText(query)
        // The results are read only after the looper has been idled 400 ms past the text change.
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofMillis(400))
        val rv = activity.findViewById<RecyclerView>(R.id.rv_search_results)
        val names = (0 until rv.adapter!!.itemCount).map {
            // findViewHolderForAdapterPosition is null for rows not laid out, so the !! fails if a
            // result is off-screen.
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_name).text.toString()
        }
        return activity to names
    }

    @Test
    fun findsMoviesAndSeriesByTitleAndOpensTheirDetails() {
        // No filter (Novelas): movies and series, accents ignored, titles starting with the words first.
        val (all, names) = search(null, "missao")
        // The title starting with the words comes before the one that only contains them, the
        // series follows the movies, and movie 13 is missing because of its category.
        assertEquals(listOf("Missão Impossível", "A Grande Missão", "Missao Espacial"), names)
        all.findViewById<RecyclerView>(R.id.rv_search_results).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(all).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, opened.component!!.className)
        // The extras carry the clicked movie's streamId 11 and its containerExtension "mkv".
        assertEquals(11, opened.getIntExtra("STREAM_ID", 0))
        assertEquals("mkv", opened.getStringExtra("CONTAINER"))

        // The series screen's filter leaves only series; the result opens the series details.
        val (series, seriesNames) = search("series", "MISSÃO")
        assertEquals(listOf("Missao Espacial"), seriesNames)
        series.findViewById<RecyclerView>(R.id.rv_search_results).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(21, shadowOf(series).nextStartedActivity.getIntExtra("SERIES_ID", 0))

        // An unknown title and an empty query list nothing.
        val (none, noNames) = search("movie", "Titanic")
        assertTrue(noNames.isEmpty())
        assertEquals("Nenhum resultado para \"Titanic\"", none.findViewById<TextView>(R.id.tv_search_header).text.toString())
        // A query of spaces only lists nothing.
        assertTrue(search(null, "  ").second.isEmpty())
    }

    @Test
    fun matchingNeedsEveryWordAndSkipsAdultCategories() {
        // Every query word must appear, in any order, with accents and punctuation ignored.
        assertTrue(SearchActivity.matches("Missão: Impossível - Acerto de Contas", "impossivel missao"))
        assertFalse(SearchActivity.matches("Missão Impossível", "missao espacial"))
        // A query with no letters or digits matches nothing.
        assertFalse(SearchActivity.matches("Missão Impossível", "!!"))
        // "Missão Proibida" sits only in an adult category, locked by the category screens.
        assertEquals(listOf(11, 12), SearchActivity.find("missao", "movie").map { (it as VodStream).streamId })
    }
}
