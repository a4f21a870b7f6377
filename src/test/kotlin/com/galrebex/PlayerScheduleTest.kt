/*
 * Tests the schedule and history screens, which finish inside onCreate, by setting their layouts
 * by hand after create() and then checking their views. The schedule test stores a listing through
 * ScheduleListingHandler on a MainActivity that was never created. It then renders the list with
 * the private renderItems method, reached by reflection, and removes the row with its button.
 * Finally it checks both the views and ScheduleManager's stored list.
 */
package com.galrebex

import android.content.Context
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The schedule and history screens close in onCreate (licence guard), so Android runs no more of
 * their lifecycle; their own rendering code is reached on the layouts they would set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerScheduleTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun listingScheduledFromTheHomeIsListedAndRemoved() {
        // Epoch seconds; the expected time text multiplies it by 1000 to build a Date.
        val start = 1_900_000_000L
        // The listing carries its title Base64-encoded, and the row must show the decoded text.
        val title = Base64.encodeToString("Jornal Nacional".toByteArray(), Base64.DEFAULT)
        // get() without create() only constructs the activity, which is enough to act as the
        // handler's context.
        val home = Robolectric.buildActivity(MainActivity::class.java).get()
        ScheduleListingHandler(home, LiveStream("Canal Um", 5, null))
            .invoke(EpgListing(title = title, startTimestamp = start, stopTimestamp = start + 3600))

        val screen = Robolectric.buildActivity(ScheduleActivity::class.java).create().get()
        assertTrue(screen.isFinishing)
        screen.setContentView(R.layout.activity_schedule)
        // renderItems is private, so it is made accessible and called by reflection.
        ScheduleActivity::class.java.getDeclaredMethod("renderItems").apply { isAccessible = true }.invoke(screen)

        val rows = screen.findViewById<LinearLayout>(R.id.schedule_list_container)
        val row = rows.getChildAt(0)
        assertEquals(1, rows.childCount)
        assertEquals("Jornal Nacional", row.findViewById<TextView>(R.id.tv_schedule_title).text.toString())
        assertEquals("Canal Um", row.findViewById<TextView>(R.id.tv_schedule_channel).text.toString())
        // Only the start part of the time text is compared, formatted in the default locale, as in
        // "dd/MM HH:mm - ".
        val day = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(start * 1000L))
        assertTrue(row.findViewById<TextView>(R.id.tv_schedule_time).text.startsWith("$day - "))

        row.findViewById<ImageView>(R.id.btn_remove_schedule).performClick()
        assertEquals(0, rows.childCount)
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.tv_schedule_empty).visibility)
        // The remove button clears the stored schedule as well as the row.
        assertTrue(ScheduleManager.getSchedules(ctx).isEmpty())
    }

    @Test
    fun historyScreenClosesAndItsLayoutHoldsTheViewsItLooksUp() {
        val history = Robolectric.buildActivity(HistoryActivity::class.java).create().get()
        assertTrue(history.isFinishing)
        history.setContentView(R.layout.activity_history)
        assertNotNull(history.findViewById<RecyclerView>(R.id.rv_history_content))
        listOf(R.id.tv_page_title, R.id.tv_total_count, R.id.btn_side_history, R.id.btn_side_favorites)
            .forEach { assertNotNull(history.findViewById<TextView>(it)) }
        assertNotNull(history.findViewById<ImageView>(R.id.iv_wallpaper_bg))
        assertNotNull(history.findViewById<View>(R.id.btn_clear))
    }
}
