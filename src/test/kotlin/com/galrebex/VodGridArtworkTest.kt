/*
 * Tests a TV poster grid built from TvPosterGrid, a four-column GridLayoutManager, the Cards
 * adapter and a CategoryPosterGridController, plus TMDB artwork lookup through
 * TmdbArtworkResolver. The grid helper wires the adapter to a page-appending callback, so the
 * first test can drive focus and keys through the controller and read the item count. The second
 * test needs the local HTTP server running: it resolves a poster and a title logo and checks that
 * the poster is cached. It then checks that grid cards get images wider than the placeholder, and
 * that a 429 answer during a refresh leaves a cached poster in memory and in preferences.
 */
package com.galrebex

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** The poster grid the category screens build, and the TMDB artwork it swaps in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VodGridArtworkTest {

    /** Shaped like the screens' grid adapters: item_kids_movie cards bound through the controller. */
    private class Cards(val titles: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Must be set before the adapter is attached to the grid, because every bind calls it;
         * grid() assigns it first.
         */
        lateinit var controller: CategoryPosterGridController
        /**
         * Inflates with attachToRoot false, since RecyclerView adds the card itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.tv_name).text = titles[position]
            controller.bindPoster(holder.itemView.findViewById(R.id.iv_poster), titles[position], "movie", null)
            // Reads bindingAdapterPosition when focus arrives, not the position captured at bind
            // time, so the controller gets the holder's current place.
            holder.itemView.setOnFocusChangeListener { _, f -> if (f) controller.onCardFocused(holder.bindingAdapterPosition) }
            // Whatever onCardKey returns decides whether the key is consumed; the DOWN check at
            // the end of the first test relies on true.
            holder.itemView.setOnKeyListener { card, _, e -> controller.onCardKey(card, e) }
        }
        override fun getItemCount() = titles.size
    }

    /**
     * titles is the list the adapter shows and the callback grows, all is the full source, and
     * pageSize is how many items each page adds.
     */
    private fun grid(titles: MutableList<String>, all: List<String>, pageSize: Int): Pair<RecyclerView, Cards> {
        // A TV has no touch mode, and the cards take focus only outside it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val grid = TvPosterGrid(activity).apply { layoutManager = GridLayoutManager(activity, 4) }
        val cards = Cards(titles)
        // Appends one page, as the screens' scheduleNextPage does.
        cards.controller = CategoryPosterGridController(grid, cards, {
            val start = titles.size
            titles.addAll(all.drop(start).take(pageSize))
            if (titles.size > start) cards.notifyItemRangeInserted(start, titles.size - start)
        }, { null })
        grid.adapter = cards
        activity.setContentView(grid)
        // Runs the pending layout so the cards exist as children before a test calls getChildAt.
        shadowOf(Looper.getMainLooper()).idle()
        return grid to cards
    }

    @Test
    fun gridAppendsAPageNearTheEndAndKeepsDownInsideAtTheEnd() {
        val all = (1..30).map { "Filme $it" }
        val shown = all.take(12).toMutableList()
        val (grid, cards) = grid(shown, all, 12)
        cards.controller.focusFirst()
        // Moves the paused clock 200 ms so work posted on the main looper by focusFirst runs
        // before the focus check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(grid.getChildAt(0).hasFocus())

        cards.controller.onCardFocused(2) // 12 items, span 4: the next page is due from position 2
        assertEquals(24, cards.itemCount)
        // At 24 items, the focus change loads the last 6, for 30.
        cards.controller.onCardFocused(14)
        assertEquals(30, cards.itemCount)

        // DOWN on the last row with no more data is consumed, so focus stays in the grid.
        grid.scrollToPosition(29)
        // Lays out the scrolled rows; findViewHolderForAdapterPosition returns null for a row not
        // laid out, and the !! would throw.
        shadowOf(Looper.getMainLooper()).idle()
        val last = grid.findViewHolderForAdapterPosition(29)!!.itemView
        assertTrue(cards.controller.onCardKey(last, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
        assertEquals(30, cards.itemCount)
    }

    @Test
    fun tmdbStandInGivesPosterAndTitleLogoAndTheGridShowsThePoster() {
        StandIns.ensureStarted()
        val ctx = RuntimeEnvironment.getApplication()
        // AtomicReference because the callbacks may arrive on other threads; a null answer is
        // stored as "none", so the wait can tell an answer from no answer yet.
        val poster = AtomicReference<String?>()
        val logo = AtomicReference<String?>()
        TmdbArtworkResolver.resolve(ctx, "Rota de Fuga (2019) 4K", "movie") { poster.set(it ?: "none") }
        TmdbArtworkResolver.resolveTitleLogo(ctx, "Rota de Fuga", "movie") { logo.set(it ?: "none") }
        Screens.waitUntil("TMDB answers") { poster.get() != null && logo.get() != null }
        assertTrue(poster.get()!!, poster.get()!!.startsWith("https://image.tmdb.org/t/p/w780/"))
        assertTrue(logo.get()!!, logo.get()!!.startsWith("https://image.tmdb.org/t/p/w500/"))
        assertEquals(poster.get(), TmdbArtworkResolver.peekCached(ctx, "Rota de Fuga (2019) 4K", "movie"))

        // Cards show TMDB posters fetched from the image host: at once for the title resolved
        // above, and once the answer arrives for one not looked up yet.
        val (grid, _) = grid(mutableListOf("Rota de Fuga (2019) 4K", "O Segredo do Farol"), emptyList(), 0)
        // A drawable wider than the placeholder counts as the real poster.
        val placeholderWidth = ctx.getDrawable(R.drawable.tmdb_placeholder)!!.intrinsicWidth
        for (i in 0..1) {
            val image = grid.getChildAt(i).findViewById<ImageView>(R.id.iv_poster)
            Screens.waitUntil("poster $i") { image.drawable != null && image.drawable.intrinsicWidth > placeholderWidth }
        }

        // The daily refresh of a cached poster that TMDB refuses (its rate limit) keeps the poster.
        val cached = "https://image.tmdb.org/t/p/w780/poster_1.png"
        val prefs = ctx.getSharedPreferences("TMDB_ARTWORK_CACHE_V3", Context.MODE_PRIVATE)
        // The updated stamp of 1 makes the seeded entry read as old, so resolve starts a refresh
        // for it.
        prefs.edit().putString("movie|p|filme guardado", cached).putLong("movie|p|filme guardado|updated", 1L).commit()
        // Reads the private static inFlight map by reflection; its key leaving the map is the sign
        // that the refresh has finished.
        val inFlight = TmdbArtworkResolver::class.java.getDeclaredField("inFlight").apply { isAccessible = true }.get(null) as Map<*, *>
        // The finally block turns the 429 answers off again, even if the wait times out, so later
        // requests get normal answers.
        PanelStand.admin("action=tmdb&status=429")
        try {
            TmdbArtworkResolver.resolve(ctx, "Filme Guardado", "movie") {}
            Screens.waitUntil("refused refresh") { !inFlight.containsKey("movie|p|filme guardado") }
        } finally {
            PanelStand.admin("action=tmdb&status=0")
        }
        assertEquals(cached, TmdbArtworkResolver.peekCached(ctx, "Filme Guardado", "movie"))
        // Checks that the stored preference was not overwritten either.
        assertEquals(cached, prefs.getString("movie|p|filme guardado", null))
    }
}
