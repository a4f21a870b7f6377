/*
 * Robolectric tests of the home screen on a large landscape configuration. Each test starts from
 * HomeStand.openHome, which logs in with one profile and waits until the startup overlay is gone.
 * The test then clicks tabs and buttons through HomeStand.click, which idles the main looper so
 * each click takes effect. It takes the intent that click started from HomeStand.nextStarted and
 * checks the target class and extras. One test changes the panel's tab switches before login
 * through openHome's hook, and tearDown finishes the driver's activities after every test.
 */
package com.galrebex

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home's arrival and tabs: showcase cards opening details, each tab's buttons, tab visibility. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class HomeTabsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own driver, and tearDown
     * finishes what that driver started.
     */
    private val driver = AppDriver()

    @After
    fun tearDown() = driver.finishAll()

    @Test
    fun arrivalShowsTheLabelThenTheStartTabWhoseCardsOpenDetails() {
        val home = HomeStand.openHome(driver)
        // The label shown on the home must equal the STARTUP_LABEL extra the home was started
        // with.
        assertEquals(home.intent.getStringExtra("STARTUP_LABEL"), HomeStand.text(home, R.id.main_startup_label))
        // With no tab hidden by the panel, the movies tab is the selected start tab.
        assertTrue(home.findViewById<View>(R.id.tab_movies).isSelected)

        // The banner fills in after loading, so the test waits for a non-blank title before it
        // reads the title.
        Screens.waitUntil("movie cards") { HomeStand.text(home, R.id.tv_banner_title).isNotBlank() }
        val movie = HomeStand.text(home, R.id.tv_banner_title)
        HomeStand.click(home, R.id.card_banner)
        // openHome drained the intents left from the login, so the next recorded intent is the one
        // from the banner click.
        val details = HomeStand.nextStarted()
        assertEquals(MovieDetailsActivity::class.java.name, details.component?.className)
        assertEquals(movie, details.getStringExtra("MOVIE_NAME"))
        // -1 is only the default for a missing extra, so a positive value shows that the card
        // passed a real stream id.
        assertTrue(details.getIntExtra("STREAM_ID", -1) > 0)

        HomeStand.click(home, R.id.tab_series)
        Screens.waitUntil("series cards") { HomeStand.text(home, R.id.tv_series_banner_title).isNotBlank() }
        val series = HomeStand.text(home, R.id.tv_series_banner_title)
        HomeStand.click(home, R.id.card_series_banner)
        val seriesDetails = HomeStand.nextStarted()
        assertEquals(SeriesDetailsActivity::class.java.name, seriesDetails.component?.className)
        assertEquals(series, seriesDetails.getStringExtra("SERIES_NAME"))
        assertTrue(seriesDetails.getIntExtra("SERIES_ID", -1) > 0)
    }

    @Test
    fun eachTabsButtonsOpenItsSection() {
        val home = HomeStand.openHome(driver)
        // tab, button, screen, CATEGORY_ID (or the football mode)
        val cases = listOf(
            listOf(R.id.tab_movies, R.id.btn_all, MovieCategoryActivity::class.java, "0"),
            listOf(R.id.tab_movies, R.id.btn_genre, MovieCategoryActivity::class.java, "6"),
            listOf(R.id.tab_series, R.id.btn_series_genre, SeriesCategoryActivity::class.java, "0"),
            listOf(R.id.tab_novelas, R.id.btn_novelas_genre, NovelasCategoryActivity::class.java, "0"),
            listOf(R.id.tab_anime, R.id.anime_header, AnimeCategoryActivity::class.java, "0"),
            listOf(R.id.tab_kids_container, R.id.card_kids_category, KidsCategoryActivity::class.java, null),
            listOf(R.id.tab_futebol, R.id.btn_futebol_amanha, FutebolActivity::class.java, "tomorrow"),
            listOf(R.id.tab_retro, R.id.card_retro_category, RetroGamesActivity::class.java, null)
        )
        // Each case clicks its tab before its button and takes that click's intent, so intents
        // never pile up between cases.
        for ((tab, button, screen, extra) in cases) {
            // cases is a list of List<Any?>, so each destructured value must be cast back to its
            // type.
            HomeStand.click(home, tab as Int)
            HomeStand.click(home, button as Int)
            val opened = HomeStand.nextStarted()
            assertEquals((screen as Class<*>).name, opened.component?.className)
            // Football passes its day as a mode extra, for example "tomorrow", rather than a
            // CATEGORY_ID. For kids and retro, null means the intent carries no CATEGORY_ID at
            // all.
            val value = if (screen == FutebolActivity::class.java) opened.getStringExtra(FutebolActivity.EXTRA_INITIAL_MODE)
            else opened.getStringExtra("CATEGORY_ID")
            assertEquals(extra, value)
        }
    }

    @Test
    fun aTabThePanelHidesLeavesTheRowAndTheHomeStartsOnTheNextOne() {
        // The hook runs after the panel reset and before login, so the home loads with filmes
        // already set to 0.
        val home = HomeStand.openHome(driver) { PanelStand.admin("action=tabs&filmes=0") }
        assertEquals(View.GONE, home.findViewById<View>(R.id.tab_movies).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tab_retro).visibility)
        // With movies hidden, the home starts on the live channels button, and the channel
        // container is shown.
        assertTrue(home.findViewById<View>(R.id.btn_all_channels).isSelected)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.layout_channels_container).visibility)
    }
}
