/*
 * Drives the live TV part of MainActivity at a 1280x720 landscape size through AppDriver and
 * HomeStand. It covers category picking, search, playing a channel with its now/next guide,
 * scheduling a listing, opening a channel from an intent, grouping quality variants and the order
 * of search results. Several tests replace DataHolder.liveStreams after the list is open and call
 * updateChannelList to show the new rows. tearDown finishes every activity the driver started.
 */
package com.galrebex

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Live TV on the home: categories, search, playing, now/next, scheduling, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class HomeLiveTest {
    private val driver = AppDriver()

    @After
    fun tearDown() = driver.finishAll()

    private fun names(list: RecyclerView) = HomeStand.rowTexts(list, R.id.tv_channel_name)

    /**
     * This clicks the first row and waits until the now line starts with "Agora:", showing the
     * clicked channel's guide has loaded. It then finds the channel by the player's current id.
     */
    private fun playFirst(home: MainActivity, list: RecyclerView): LiveStream {
        HomeStand.rowTexts(list, R.id.tv_channel_name)
        list.getChildAt(0).performClick()
        Screens.waitUntil("now and next") { HomeStand.text(home, R.id.tv_current_program).startsWith("Agora:") }
        return DataHolder.liveStreams.first { it.streamId == SharedPlayerManager.getCurrentChannelId() }
    }

    @Test
    fun aCategoryFromThePickerListsItsChannels() {
        val home = HomeStand.openHome(driver)
        val channels = HomeStand.openLive(home)
        HomeStand.click(home, R.id.btn_select_category)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.panel_categories).visibility)
        val categories = home.findViewById<RecyclerView>(R.id.rv_categories)
        val rows = HomeStand.rowTexts(categories, R.id.tv_category_name)
        // The picker starts with the two fixed entries, and no adult category name appears among
        // the remaining rows.
        assertEquals(listOf("Todos", "Favoritos"), rows.take(2))
        assertTrue("Esportes" in rows && rows.none { CategoryNameUtils.isAdultCategoryName(it) })
        // The row is found by its text, and the click goes to the child view at that index.
        categories.getChildAt(rows.indexOf("Esportes")).performClick()
        assertEquals("Esportes", HomeStand.text(home, R.id.tv_selected_category))
        assertEquals(View.GONE, home.findViewById<View>(R.id.panel_categories).visibility)
        assertEquals(listOf("Arena Sports 1", "Arena Sports 2", "Esporte Total"), names(channels))

        // A long press marks a favourite, which the "Favoritos" entry then lists.
        channels.getChildAt(1).performLongClick()
        HomeStand.click(home, R.id.btn_select_category)
        HomeStand.rowTexts(categories, R.id.tv_category_name)
        categories.getChildAt(1).performClick()
        assertEquals(listOf("Arena Sports 2"), names(channels))
    }

    @Test
    fun searchFindsAChannel() {
        val home = HomeStand.openHome(driver)
        val channels = HomeStand.openLive(home)
        val all = channels.adapter!!.itemCount
        // Upper-case "ARENA" still finds both Arena channels.
        home.findViewById<EditText>(R.id.et_channel_search).setText("ARENA")
        assertEquals(listOf("Arena Sports 1", "Arena Sports 2"), names(channels))
        // Back must clear the search text and restore the full channel count.
        home.onBackPressed()
        assertEquals("", HomeStand.text(home, R.id.et_channel_search))
        assertEquals(all, channels.adapter!!.itemCount)
    }

    @Test
    fun aChannelPlaysInTheHomePlayerWithNowAndNext() {
        val home = HomeStand.openHome(driver)
        val channel = playFirst(home, HomeStand.openLive(home))
        assertNotNull(home.findViewById<androidx.media3.ui.PlayerView>(R.id.player_view).player)
        assertTrue(HomeStand.text(home, R.id.tv_next_program).startsWith("Depois:"))
        val rows = home.findViewById<LinearLayout>(R.id.epgContainer)
        // The guide container holds six rows for the channel, and the first is marked as on now.
        assertEquals(6, rows.childCount)
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.tv_now_badge).visibility)
        // The stand-in's first listing is the one on air; its Base64 title is shown decoded.
        val title = rows.getChildAt(0).findViewById<android.widget.TextView>(R.id.tv_program_title).text.toString()
        assertTrue(HomeStand.text(home, R.id.tv_current_program).endsWith(title))
        assertTrue(channel.streamId > 0)
    }

    @Test
    fun aListingIsScheduled() {
        val home = HomeStand.openHome(driver)
        val channel = playFirst(home, HomeStand.openLive(home))
        val row = home.findViewById<LinearLayout>(R.id.epgContainer).getChildAt(1)
        val title = row.findViewById<android.widget.TextView>(R.id.tv_program_title).text.toString()
        // Scheduling the second listing saves one entry for the playing channel under that title
        // and confirms it with a toast.
        row.findViewById<View>(R.id.btn_schedule_item).performClick()
        val saved = ScheduleManager.getSchedules(home).single { it.channelId == channel.streamId }
        assertEquals(title, saved.programTitle)
        assertEquals("Agendado: $title", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theFootballScreensChannelOpensOnTheHomeAlreadyRunning() {
        val home = HomeStand.openHome(driver)
        // CLEAR_TOP with SINGLE_TOP delivers the intent to the home already on top instead of
        // building another one, which the identity check below confirms.
        home.startActivity(Intent(home, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("extra_open_channel_id", 4)
            putExtra("extra_open_category_id", "21")
        })
        driver.waitFor("channel 4") { SharedPlayerManager.getCurrentChannelId() == 4 }
        assertTrue(driver.current === home)
        assertEquals("Esportes", HomeStand.text(home, R.id.tv_selected_category))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.layout_channels_container).visibility)
    }

    @Test
    fun variantsGroupIntoOneRowPlayingTheQualityChosenInSettings() {
        val home = HomeStand.openHome(driver)
        val channels = HomeStand.openLive(home)
        // Three quality variants of one name plus Band. With grouping on, they collapse into a
        // single Globo row and the rows read Band, then Globo.
        DataHolder.liveStreams = listOf(
            LiveStream("Globo SD", 901, null, categoryId = "20"),
            LiveStream("Globo HD", 902, null, categoryId = "20"),
            LiveStream("Globo FHD", 903, null, categoryId = "20"),
            LiveStream("Band", 904, null, categoryId = "20")
        )
        // With HD preferred, clicking the Globo row plays 902, the HD variant.
        LiveTvPrefs.setPreferredQuality(home, LiveTvPrefs.PreferredQuality.HD)
        home.updateChannelList("20")
        assertEquals(listOf("Band", "Globo"), names(channels))
        channels.getChildAt(1).performClick()
        assertEquals(902, SharedPlayerManager.getCurrentChannelId())

        // With grouping off, all four streams show as separate rows.
        LiveTvPrefs.setGroupingEnabled(home, false)
        home.updateChannelList("20")
        assertEquals(4, channels.adapter!!.itemCount)
    }

    @Test
    fun searchIgnoresCaseAndAccentsPutsStartingNamesFirstThenShorterAndSkipsAdult() {
        val home = HomeStand.openHome(driver)
        val channels = HomeStand.openLive(home)
        // Adding category 99 with an adult name makes channel 914 adult, so search leaves it out.
        DataHolder.liveCategories = DataHolder.liveCategories + Category("99", "Adultos")
        DataHolder.liveStreams = listOf(
            LiveStream("Canal Esporte", 911, null, categoryId = "21"),
            LiveStream("Ésporte Clube Mais", 912, null, categoryId = "21"),
            LiveStream("ESPORTE", 913, null, categoryId = "21"),
            LiveStream("Esporte Adulto", 914, null, categoryId = "99"),
            LiveStream("Notícias", 915, null, categoryId = "20")
        )
        home.findViewById<EditText>(R.id.et_channel_search).setText("esporte")
        // Worked order for "esporte": ESPORTE and Ésporte Clube Mais start with the term once case
        // and accents are folded, and ESPORTE comes first as the shorter. Canal Esporte only
        // contains the term and comes last, and Notícias does not match.
        assertEquals(listOf("ESPORTE", "Ésporte Clube Mais", "Canal Esporte"), names(channels))
    }
}
