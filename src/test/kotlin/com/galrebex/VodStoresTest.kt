/*
 * Robolectric tests, run on the application context at SDK 35, that check the category,
 * playback-progress, continue-watching, history, favourite, adult-category, detail-cache and
 * backdrop helpers the VOD screens use. Each test calls the helpers directly with a small
 * hand-made catalog and checks the results with JUnit assertions. The catalog and the remote
 * category preferences live in the shared DataHolder object. Some tests fill it before calling the
 * stores, and resetCatalog clears it after every test. The detail-store test is the only one that
 * works through asynchronous callbacks, and it waits for both of them before asserting.
 */
package com.galrebex

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The stores and rules the guarded category and details screens rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VodStoresTest {
    /**
     * Every store call in these tests receives this Robolectric application as its Context.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Runs after each test and puts the three DataHolder fields back to empty or null, so one
     * test's movies, series or remote preferences cannot reach the next test.
     */
    @After
    fun resetCatalog() {
        DataHolder.allMovies = emptyList()
        DataHolder.allSeries = emptyList()
        DataHolder.categoryPreferences = null
    }

    @Test
    fun sidebarFollowsLocalPreferencesUntilThePanelSendsItsOwn() {
        val cats = listOf(Category("0", "Todos"), Category("1", "Ação"), Category("2", "Drama"), Category("3", "Terror"))
        CategoryPreferencesManager.setHidden(ctx, "movies", "1", true)
        CategoryPreferencesManager.setHidden(ctx, "movies", "0", true) // "Todos" can never be hidden
        // The saved order lists only ids 3 and 2. The expected result keeps "0" first even though
        // it was hidden, drops the hidden "1", and places 3 before 2.
        CategoryPreferencesManager.saveOrder(ctx, "movies", listOf(cats[3], cats[2]))
        assertEquals(listOf("0", "3", "2"), CategoryPreferencesManager.apply(ctx, "movies", cats).map { it.categoryId })

        // Remote preferences replace the local ones: "vod:<id>" keys, sort order, visibility, name.
        DataHolder.categoryPreferences = CategoryPreferences(
            movies = listOf(
                CategoryPreference("vod:2", "Dramas", sort_order = 1),
                CategoryPreference("vod:1", sort_order = 2),
                CategoryPreference("vod:3", is_visible = 0),
            )
        )
        // Worked case: vod:2 has sort 1 and vod:1 has sort 2, so they lead as 2, 1. vod:3 is
        // invisible and drops out. "0" has no remote entry and the test expects it last. The local
        // hide of "1" no longer counts.
        val remote = CategoryPreferencesManager.apply(ctx, "movies", cats)
        assertEquals(listOf("2", "1", "0"), remote.map { it.categoryId })
        // The remote name "Dramas" replaces the local "Drama" for id 2, which now sorts first.
        assertEquals("Dramas", remote.first().categoryName)
        // Series keys use "series:", so the movie entries leave them untouched.
        assertEquals(cats, CategoryPreferencesManager.applyGlobal("series", cats))
    }

    @Test
    fun playerProgressFeedsContinueWatchingAndResume() {
        // The catalog the continue-watching lists are expected to resolve their saved keys
        // against: movies 7 and 8, series 30.
        DataHolder.allMovies = listOf(VodStream(name = "Matrix", streamId = 7), VodStream(name = "Duna", streamId = 8))
        DataHolder.allSeries = listOf(SeriesStream(name = "Dark", seriesId = 30, cover = null))
        val vod = PlaybackProgressStore.vodKey(7)
        // 60 000 ms of a 600 000 ms movie is one tenth, which is the 10 percent asserted two lines
        // below.
        PlaybackProgressStore.saveMs(ctx, vod, 60_000, 600_000)
        PlaybackProgressStore.saveMs(ctx, PlaybackProgressStore.vodKey(8), 3_000, 600_000) // too early: not kept
        assertEquals(60_000L, PlaybackProgressStore.getMs(ctx, vod))
        assertEquals(10, PlaybackProgressStore.getPercent(ctx, vod))
        // Only stream 7 is expected, because the 3-second position saved for stream 8 was not
        // kept.
        assertEquals(listOf(7), ContinueWatchingStore.getMovieItems(ctx).map { it.movie.streamId })

        PlaybackProgressStore.saveMs(ctx, PlaybackProgressStore.seriesEpisodeKey(30, "101"), 20_000, 1_200_000)
        // The pause gives episode 102's save a later time than episode 101's, so which episode
        // counts as latest does not depend on clock resolution.
        Thread.sleep(5)
        // The padded episode id " 102 " is expected to come back trimmed as "102".
        PlaybackProgressStore.saveMs(ctx, PlaybackProgressStore.seriesEpisodeKey(30, " 102 "), 40_000, 1_200_000)
        val series = ContinueWatchingStore.getSeriesItems(ctx).single()
        assertEquals("102", series.episodeId) // the latest episode watched stands for the series

        // Here 580 000 of 600 000 ms leaves 20 seconds to go.
        PlaybackProgressStore.saveMs(ctx, vod, 580_000, 600_000) // within the end margin: finished
        // The finished movie reads back as position 0 and drops out of continue watching.
        assertEquals(0L, PlaybackProgressStore.getMs(ctx, vod))
        assertTrue(ContinueWatchingStore.getMovieItems(ctx).isEmpty())
    }

    @Test
    fun historyAndFavouritesKeepTheDetailsScreensItems() {
        // The container and category are set only on this item, so the container check below
        // proves extra fields survive a save.
        val movie = HistoryItem(7, "Matrix", "http://x/m.png", ContentType.VOD, container = "mkv", categoryId = "1")
        HistoryManager.addToHistory(ctx, HistoryItem(30, "Dark", null, ContentType.SERIES))
        HistoryManager.addToHistory(ctx, movie)
        HistoryManager.addToHistory(ctx, movie.copy(timestamp = movie.timestamp + 1)) // a repeat view moves it up
        // The live channel is expected not to appear in history: the assertion below lists only 7
        // and 30, with the re-added movie first.
        HistoryManager.addToHistory(ctx, HistoryItem(5, "Canal", null, ContentType.LIVE))
        assertEquals(listOf(7, 30), HistoryManager.getHistory(ctx).map { it.id })
        assertEquals("mkv", HistoryManager.getHistory(ctx).first().container)
        (1..60).forEach { HistoryManager.addToHistory(ctx, HistoryItem(100 + it, "F$it", null, ContentType.VOD)) }
        // Two items plus 60 more gives 62 entries, and the history is expected to be capped at 50.
        assertEquals(50, HistoryManager.getHistory(ctx).size)

        // A favourite is keyed by id and content type, so id 7 counts as a favourite movie but not
        // as a favourite series. A second toggle removes it.
        HistoryManager.toggleFavorite(ctx, movie)
        assertTrue(HistoryManager.isFavorite(ctx, 7, ContentType.VOD))
        assertFalse(HistoryManager.isFavorite(ctx, 7, ContentType.SERIES))
        HistoryManager.toggleFavorite(ctx, movie)
        assertFalse(HistoryManager.isFavorite(ctx, 7, ContentType.VOD))
    }

    @Test
    fun adultCategoriesAreRecognisedAndKeptOutOfKids() {
        assertTrue(CategoryNameUtils.isAdultCategoryName("▶ FILMES XXX"))
        assertTrue(CategoryNameUtils.isAdultCategoryName("Adultos +18"))
        assertFalse(CategoryNameUtils.isAdultCategoryName("Ação e Aventura"))
        // The categories are judged by name: "Adultos" is adult and "Infantil" is for children.
        val cats = listOf(Category("1", "Infantil"), Category("2", "Adultos"), Category("3", "Drama"))
        val movies = listOf(
            VodStream(name = "Turma da Mônica", streamId = 1, categoryId = "1"),
            VodStream(name = "Desenho proibido", streamId = 2, categoryId = "2"),
            VodStream(name = "Drama", streamId = 3, categoryId = "3"),
            VodStream(name = "Kids em dois grupos", streamId = 4, categoryId = "1", categoryIds = listOf("1", "2")),
        )
        // Stream 1 sits only in Infantil. Stream 2 is adult and stream 3 is not a kids category.
        // Stream 4 is excluded because one of its category ids, "2", is adult even though its main
        // category is "1".
        assertEquals(listOf(1), CategoryNameUtils.selectKidsVodMovies(movies, cats).map { it.streamId })
    }

    @Test
    fun storedDetailIsReadBackBeforeTheNetworkAnswers() {
        val entry = ContentDetailStore.Entry("Dark", null, "Sinopse", "8.7 • 2017 • Série", "Direção: B", "HD", "3 temporadas • 26 episódios")
        ContentDetailStore.saveAsync(ctx, "series", 30, entry)
        var loaded: ContentDetailStore.Entry? = null
        // This starts non-null so that the wait below can only end after the "movie" lookup's
        // callback has delivered null.
        var missing: ContentDetailStore.Entry? = entry
        ContentDetailStore.loadAsync(ctx, "series", 30) { loaded = it }
        ContentDetailStore.loadAsync(ctx, "movie", 30) { missing = it }
        // The condition needs both callbacks to have run: one with the stored series entry and one
        // with nothing for the unsaved movie key.
        Screens.waitUntil("stored detail") { loaded != null && missing == null }
        assertEquals(entry, loaded)
    }

    @Test
    fun backdropResolvesAgainstTheServerAndRefusesUnsafeUrls() {
        val dns = "http://127.0.0.1:8787"
        // The null and blank candidates are skipped, and the relative path is joined to the server
        // address.
        assertEquals("http://127.0.0.1:8787/images/b.jpg", XuiDetailBackdrop.resolve(dns, null, " ", "/images/b.jpg"))
        // The ftp candidate is passed over and the https one is taken.
        assertEquals("https://cdn.example/c.jpg", XuiDetailBackdrop.resolve(dns, "ftp://x/a.jpg", "https://cdn.example/c.jpg"))
        // An address carrying user credentials yields null rather than a URL.
        assertNull(XuiDetailBackdrop.resolve(dns, "http://user:pw@evil.example/a.jpg"))
    }
}
