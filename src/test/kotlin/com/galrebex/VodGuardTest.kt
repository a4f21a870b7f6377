/*
 * Checks three things about the VOD screens. Each category and details screen, started with a
 * saved login in XTREAM_PREFS pointing at the local server, finishes during setup and removes the
 * DNS entry. The synopsis screen shows the title, meta and synopsis extras it is sent and finishes
 * from its back button. Each layout these screens and their lists inflate contains every listed
 * id, as a view of the listed type, so the lookups in their code hold even though the guarded
 * screens never inflate them during a run.
 */
package com.galrebex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VodGuardTest {

    /**
     * Every screen here is expected to close at start; adding a screen adds it to the first test.
     */
    private val guarded: List<Class<out Activity>> = listOf(
        MovieCategoryActivity::class.java,
        SeriesCategoryActivity::class.java,
        NovelasCategoryActivity::class.java,
        AnimeCategoryActivity::class.java,
        KidsCategoryActivity::class.java,
        MovieDetailsActivity::class.java,
        SeriesDetailsActivity::class.java,
    )

    @Test
    fun eachGuardedScreenClosesAtStartAndDropsTheSession() {
        val app = RuntimeEnvironment.getApplication()
        for (screen in guarded) {
            val prefs = app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
            // The login is written again on each pass because the previous screen cleared DNS;
            // without it, the clearing check would pass for every later screen with no work done.
            prefs.edit().putString("DNS", "http://127.0.0.1:8787").putString("USER", "u").commit()
            // CATEGORY_ID "0" goes to every screen, details screens included, so a screen that
            // reads it finds a value.
            val activity = Robolectric.buildActivity(screen, Intent(app, screen).putExtra("CATEGORY_ID", "0"))
                .setup().get()
            assertTrue("${screen.simpleName} should close", activity.isFinishing)
            assertEquals("${screen.simpleName} clears the login", null, prefs.getString("DNS", null))
        }
    }

    @Test
    fun synopsisScreenShowsWhatTheDetailsScreenSends() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, SynopsisFullActivity::class.java)
            .putExtra("TITLE", "Matrix").putExtra("SYNOPSIS", "Um hacker descobre a verdade.")
            .putExtra("META", "8.7 • 1999 • Ficção")
        val activity = Robolectric.buildActivity(SynopsisFullActivity::class.java, intent).setup().get()
        assertEquals("Matrix", activity.findViewById<TextView>(R.id.tv_full_title).text.toString())
        assertEquals("8.7 • 1999 • Ficção", activity.findViewById<TextView>(R.id.tv_full_meta).text.toString())
        assertEquals("Um hacker descobre a verdade.", activity.findViewById<TextView>(R.id.tv_full_synopsis).text.toString())
        // The back control is looked up as a TextView, so a Button or any other TextView subclass
        // fits.
        activity.findViewById<TextView>(R.id.btn_back_synopsis).performClick()
        assertTrue(activity.isFinishing)
    }

    /** The guarded screens never inflate their layouts in a run, so each is inflated here. */
    @Test
    fun eachLayoutHoldsTheViewsItsCodeLooksUp() {
        // Short aliases keep the id-to-type table readable; View accepts any view class.
        val tv = TextView::class.java; val iv = ImageView::class.java; val rv = RecyclerView::class.java; val v = View::class.java
        val header = listOf(R.id.iv_wallpaper_bg to iv, R.id.btn_messages to v, R.id.notification_badge to v, R.id.iv_profile to v, R.id.iv_settings to v)
        val details = listOf(R.id.iv_details_logo to iv, R.id.iv_bg_wallpaper to iv, R.id.iv_poster to iv, R.id.tv_title to tv,
            R.id.tv_meta to tv, R.id.tv_credits to tv, R.id.txtAudio to tv, R.id.tv_synopsis to tv, R.id.btn_favorite to tv,
            R.id.rv_suggested to rv, R.id.details_loading to v, R.id.btn_details_back to v)
        val layouts = mapOf(
            R.layout.activity_movie_category to header + listOf(R.id.rv_movie_categories to rv, R.id.rv_movie_list to rv,
                R.id.tv_movie_category_path to tv, R.id.btn_back_movies to v, R.id.btn_search to v),
            R.layout.activity_series_category to header + listOf(R.id.rv_series_categories_list to rv, R.id.rv_series_list to rv,
                R.id.tv_series_category_path to tv, R.id.btn_back_series to v, R.id.btn_series_search to v),
            R.layout.activity_anime_category to listOf(R.id.btn_back_anime to v, R.id.tv_anime_path to tv,
                R.id.rv_anime_items to rv, R.id.rv_anime_categories to rv, R.id.tv_anime_empty to v),
            R.layout.activity_kids_category to listOf(R.id.btn_back_kids to v, R.id.tv_category_path to tv,
                R.id.rv_kids_movies to rv, R.id.rv_kids_categories to rv),
            R.layout.activity_movie_details to details + listOf(R.id.imgTitleLogo to iv, R.id.btn_watch to tv),
            R.layout.activity_series_details to details + listOf(R.id.imgSerieTitleLogo to iv, R.id.tv_season_count to tv,
                R.id.rv_seasons to rv, R.id.rv_episodes to rv),
            R.layout.layout_dialog_message to listOf(R.id.tv_dialog_message to tv, R.id.btn_dialog_close to Button::class.java),
            R.layout.item_sidebar_category to listOf(R.id.tv_sidebar_category to tv, R.id.tv_sidebar_category_count to tv),
            R.layout.item_kids_movie to listOf(R.id.iv_poster to iv, R.id.tv_name to tv),
            R.layout.item_poster_grid to listOf(R.id.poster_image to iv, R.id.tv_name to tv),
            R.layout.item_suggested_movie to listOf(R.id.card_root to CardView::class.java, R.id.iv_poster to iv, R.id.tv_name to tv),
            R.layout.item_season to listOf(R.id.tv_season_name to tv),
            R.layout.item_episode to listOf(R.id.tv_episode_num to tv, R.id.tv_episode_title to tv, R.id.tv_episode_badge to tv,
                R.id.progress_episode to ProgressBar::class.java, R.id.layout_episode_item to v),
            R.layout.item_category to listOf(R.id.tv_category_name to tv),
        )
        // The synopsis screen serves only as the inflation context, since the test above shows it
        // starts without closing.
        val activity = Robolectric.buildActivity(SynopsisFullActivity::class.java).setup().get()
        for ((layout, views) in layouts) {
            // Inflating with no parent ignores the root's layout params, which the lookups do not
            // need.
            val root = LayoutInflater.from(activity).inflate(layout, null)
            for ((id, type) in views) {
                // Builds failure messages such as "item_kids_movie/iv_poster".
                val name = activity.resources.getResourceEntryName(layout) + "/" + activity.resources.getResourceEntryName(id)
                val view = root.findViewById<View>(id)
                assertNotNull(name, view)
                // isInstance accepts subclasses, so an entry for TextView also passes for a
                // Button.
                assertTrue("$name is ${view.javaClass.simpleName}", type.isInstance(view))
            }
        }
    }
}
