/*
 * Exercises RetroRomListActivity for snes against the local games server. It covers the first page
 * and its count label, a card click that starts RetroGameDetailsActivity, an editor search,
 * long-press favourites kept in the retro_game_favorites preferences, and the video preview a
 * focused card starts. openList opens the screen through RetroRomListActivity.openPlatform and
 * builds the activity from the intent that call started, so the extras match what the app sends.
 * The last test checks that three other retro screens finish at start, and that their layouts and
 * icons inflate with the expected view ids and types.
 */
package com.galrebex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The games list of a platform (paging, search, favourite, preview, details hand-off) and the two guarded retro screens. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RetroScreensTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandIns.ensureStarted()

    private fun openList(): Activity {
        RetroRomListActivity.openPlatform(app, "snes", "Super Nintendo")
        // openPlatform starts from the application context, so the intent is taken from the
        // application's shadow.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(RetroRomListActivity::class.java, intent).setup().get()
    }

    @Test
    fun platformListLoadsSearchesAndOpensTheDownload() {
        val screen = openList()
        val grid = screen.findViewById<RecyclerView>(R.id.retro_grid)
        val count = screen.findViewById<TextView>(R.id.tv_retro_platform)
        // Waits for more than one card and a filled count label, since both arrive only after the
        // page loads.
        Screens.waitUntil("first page") { grid.adapter!!.itemCount > 1 && count.text.isNotEmpty() }
        assertEquals("Super Nintendo", screen.findViewById<TextView>(R.id.tv_retro_title).text.toString())
        val total = grid.adapter!!.itemCount
        // The label reads "<n> jogos", and n must equal the number of cards shown.
        assertEquals("$total jogos", count.text.toString())

        // View holders exist only after layout, so the first card is awaited before it is read.
        Screens.waitUntil("first card") { grid.findViewHolderForAdapterPosition(0) != null }
        val card = grid.findViewHolderForAdapterPosition(0)!!.itemView
        val title = card.findViewById<TextView>(R.id.retroGameTitle).text.toString()
        card.performClick()
        val details = shadowOf(screen).nextStartedActivity
        assertEquals(RetroGameDetailsActivity::class.java.name, details.component?.className)
        assertEquals(title, details.getStringExtra(RetroGameDetailsActivity.EXTRA_TITLE))
        // The platform extra may be a display name, so it is mapped back through retroPlatformKey.
        assertEquals("snes", retroPlatformKey(details.getStringExtra(RetroGameDetailsActivity.EXTRA_PLATFORM)!!))
        assertTrue(details.getStringExtra(RetroGameDetailsActivity.EXTRA_SLUG)!!.isNotBlank())

        val search = screen.findViewById<EditText>(R.id.et_search)
        search.setText(title)
        // The search runs on the IME search action, not on each typed character.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // At least one result but fewer than the full list shows that the search narrowed it.
        Screens.waitUntil("search") { grid.adapter!!.itemCount in 1 until total }
        Screens.waitUntil("search card") { grid.findViewHolderForAdapterPosition(0) != null }
        assertEquals(title, grid.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.retroGameTitle).text.toString())
    }

    private fun firstCard(): View {
        // Each call opens a new screen, so a second call shows what was kept from the first.
        val grid = openList().findViewById<RecyclerView>(R.id.retro_grid)
        Screens.waitUntil("first card") { grid.findViewHolderForAdapterPosition(0) != null }
        return grid.findViewHolderForAdapterPosition(0)!!.itemView
    }

    @Test
    fun longPressTogglesTheFavouriteKeptAcrossScreens() {
        val prefs = app.getSharedPreferences("retro_game_favorites", Context.MODE_PRIVATE)
        // Starts with no favourites so the heart begins empty.
        prefs.edit().clear().commit()
        val card = firstCard()
        val heart = card.findViewById<TextView>(R.id.btnFavHeart)
        assertEquals("♡", heart.text.toString())
        card.performLongClick()
        assertEquals("♥", heart.text.toString())
        // Favourites are stored as a string set under "ids", one entry per game.
        assertEquals(1, prefs.getStringSet("ids", emptySet())!!.size)
        val again = firstCard()
        assertEquals("♥", again.findViewById<TextView>(R.id.btnFavHeart).text.toString())
        again.performLongClick()
        assertEquals("♡", again.findViewById<TextView>(R.id.btnFavHeart).text.toString())
        assertTrue(prefs.getStringSet("ids", emptySet())!!.isEmpty())
    }

    @Test
    fun focusedGameWithVideoStartsItsPreview() {
        val screen = openList()
        val grid = screen.findViewById<RecyclerView>(R.id.retro_grid)
        Screens.waitUntil("first page") { grid.adapter!!.itemCount > 0 }
        // Brings the first rows on-screen so their video badges can be checked.
        grid.scrollToPosition(0)
        Screens.waitUntil("a card with video") {
            (0 until grid.childCount).any { grid.getChildAt(it).findViewById<View>(R.id.tv_retro_video_badge).visibility == View.VISIBLE }
        }
        val card = (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<View>(R.id.tv_retro_video_badge).visibility == View.VISIBLE }
        // Needed so requestFocus can succeed while the view is in touch mode.
        card.isFocusableInTouchMode = true
        assertTrue(card.requestFocus())
        // The preview waits for the focus to stay on the card for a moment.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800))
        val host = card.findViewById<FrameLayout>(R.id.cardGame)
        // The preview player is inserted at index 1 of the card's frame, above the cover.
        Screens.waitUntil("preview player") { host.childCount > 3 && host.getChildAt(1) is PlayerView }
        // The cover stays at index 0, under the player.
        assertTrue(card.findViewById<ImageView>(R.id.retroGameCover) === host.getChildAt(0))
    }

    @Test
    fun guardedScreensCloseAtStartAndTheirLayoutsHoldTheirViews() {
        for (screen in listOf(RetroGamesScreen::class.java, RetroGamesActivity::class.java, RetroGameDetailsActivity::class.java)) {
            // Every screen gets the same slug extra, so the details screen is not closed only
            // because it is missing.
            val intent = Intent(app, screen).putExtra(RetroGameDetailsActivity.EXTRA_SLUG, "qualquer")
            assertTrue(screen.simpleName, Robolectric.buildActivity(screen, intent).setup().get().isFinishing)
        }
        val tv = TextView::class.java
        val layouts = mapOf(
            R.layout.activity_retro_games to listOf(R.id.btn_back_retro to View::class.java,
                R.id.rv_retro_emulators to RecyclerView::class.java, R.id.retro_progress to ProgressBar::class.java, R.id.tv_retro_empty to tv),
            R.layout.item_retro_emulator to listOf(R.id.iv_emulator_icon to ImageView::class.java, R.id.tv_emulator_name to tv,
                R.id.tv_emulator_count to tv),
            R.layout.activity_retro_game_detail to listOf(R.id.iv_retro_detail_cover to ImageView::class.java,
                R.id.tv_retro_detail_title to tv, R.id.tv_retro_detail_meta to tv, R.id.tv_retro_download_kicker to tv,
                R.id.tv_retro_download_status to tv, R.id.tv_retro_download_bytes to tv, R.id.tv_retro_download_percent to tv,
                R.id.retro_download_progress to ProgressBar::class.java, R.id.retro_download_actions to View::class.java,
                R.id.btn_retro_download_retry to Button::class.java, R.id.btn_back_retro_detail to Button::class.java)
        )
        for ((layout, views) in layouts) {
            // Inflated without a parent, since only the view tree is checked.
            val root = LayoutInflater.from(app).inflate(layout, null)
            for ((id, type) in views) {
                val view = root.findViewById<View>(id)
                // The id's resource name is the failure message, so a failure names the missing
                // view.
                assertNotNull(app.resources.getResourceEntryName(id), view)
                assertTrue(app.resources.getResourceEntryName(id), type.isInstance(view))
            }
        }
        // Each platform icon must resolve to a drawable.
        for (icon in listOf(R.drawable.ps1, R.drawable.snes, R.drawable.gba, R.drawable.ic_megadrive_gamepad, R.drawable.ic_retro_gamepad_dark)) {
            assertNotNull(app.getDrawable(icon))
        }
    }
}
