/*
 * Shows one platform's games in a grid backed by the `games` list, which loadNextPage fills page
 * by page (PAGE_SIZE items each) and restart clears for a new search. Only one page request runs
 * at a time: a non-null pageCall blocks further loads, and the callback drops any answer whose
 * call is no longer pageCall. A scroll listener asks for the next page near the end of the grid,
 * and the search field's action calls restart. A focused card schedules a preview on
 * RetroVideoPreviewController; held keys, recycled cards, onPause and onDestroy stop or release
 * it.
 */
package com.galrebex

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.Call

/**
 * The games of one platform, paged from the games API as the grid scrolls, with search, a video
 * preview on the focused card, a favourite toggle (long press) and the download screen on click.
 */
class RetroRomListActivity : AppCompatActivity() {
    private val api by lazy { RetroApiClient(this) }
    private val preview by lazy { RetroVideoPreviewController(this) }
    /**
     * The adapter reads this list directly, so adapter positions are list indices.
     */
    private val games = ArrayList<RetroGame>()
    private lateinit var adapter: GameAdapter
    private lateinit var grid: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var count: TextView
    private lateinit var search: EditText

    private var platformSlug = ""
    private var query = ""
    private var nextPage = 1
    /**
     * Turns false after the last page or after a failure, and only restart sets it back.
     */
    private var hasNext = true
    /**
     * The request in flight; it is non-null only while a page is loading.
     */
    private var pageCall: Call? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_games)
        platformSlug = intent.getStringExtra(EXTRA_PLATFORM_SLUG).orEmpty()
        val platformName = intent.getStringExtra(EXTRA_PLATFORM_NAME).orEmpty().ifBlank { platformSlug }.ifBlank { "Todos os jogos" }

        findViewById<View>(R.id.btn_back_retro).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_retro_path).text = "Jogos retrô  /  $platformName"
        findViewById<TextView>(R.id.tv_retro_title).text = platformName
        count = findViewById(R.id.tv_retro_platform)
        grid = findViewById(R.id.retro_grid)
        progress = findViewById(R.id.retro_progress)
        empty = findViewById(R.id.tv_retro_empty)
        search = findViewById(R.id.et_search)

        adapter = GameAdapter()
        // About 190 dp per card: five or six columns on a TV, two on a narrow window.
        val columns = (resources.displayMetrics.run { widthPixels / density } / 190f).toInt().coerceIn(2, 6)
        val layout = GridLayoutManager(this, columns)
        grid.layoutManager = layout
        grid.adapter = adapter
        // No animators, so appended pages and full clears show without item animations.
        grid.itemAnimator = null
        // The next page is asked for while the focus is still a couple of rows above the end.
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Example: 28 games in 5 columns load more once the last visible position reaches
                // 18; repeat calls stop at loadNextPage's guard.
                if (layout.findLastVisibleItemPosition() >= games.size - columns * 2) loadNextPage()
            }
        })
        search.setOnEditorActionListener { view, actionId, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || enter) {
                restart(view.text.toString().trim())
                true
            } else {
                false
            }
        }
        restart("")
    }

    /** Drops the list and loads page 1 again, for the first load and for each new search. */
    private fun restart(newQuery: String) {
        // Cancelling and clearing pageCall lets the new load pass the guard, and makes the old
        // callback fail the identity check.
        pageCall?.cancel()
        pageCall = null
        query = newQuery
        nextPage = 1
        hasNext = true
        // Stops the preview, as a held key does, before the cards it may be playing on are
        // cleared.
        preview.onFastNavigation()
        games.clear()
        adapter.notifyDataSetChanged()
        loadNextPage()
    }

    private fun loadNextPage() {
        // Drops calls while a page is loading or once no pages remain.
        if (pageCall != null || !hasNext) return
        // Captured so the callback advances from the page it asked for.
        val page = nextPage
        progress.isVisible = true
        if (page == 1) empty.isVisible = false
        // Declared before assignment because the callback compares the result against this same
        // call.
        lateinit var call: Call
        call = api.getGamesPage(platform = platformSlug, search = query, page = page, limit = PAGE_SIZE) { result ->
            // A call replaced by a newer search still answers; only the current one counts.
            if (pageCall !== call || isFinishing || isDestroyed) return@getGamesPage
            pageCall = null
            progress.isVisible = false
            result.onSuccess { loaded ->
                val start = games.size
                games.addAll(loaded.games)
                // Only the new range is notified, so cards already shown keep their views and
                // focus.
                adapter.notifyItemRangeInserted(start, loaded.games.size)
                nextPage = page + 1
                // Requires both the server's flag and a non-empty page, so an empty page ends
                // paging even if the flag says more.
                hasNext = loaded.hasNext && loaded.games.isNotEmpty()
                // Shows the server's total for the query, not the number loaded so far.
                count.text = if (loaded.total == 1) "1 jogo" else "${loaded.total} jogos"
                if (games.isEmpty()) {
                    empty.isVisible = true
                    empty.text = if (query.isBlank()) "Nenhum jogo disponível para esta plataforma."
                    else "Nenhum jogo encontrado para \"$query\"."
                } else if (page == 1) {
                    // Posted so the first card has been laid out before it takes focus; later
                    // pages leave focus where it is.
                    grid.post { grid.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
                }
            }
            result.onFailure { error ->
                hasNext = false
                val message = error.message ?: "erro desconhecido"
                // With nothing on screen the error goes into the empty view; otherwise a toast,
                // and the loaded games stay.
                if (games.isEmpty()) {
                    empty.isVisible = true
                    empty.text = "Não foi possível carregar os jogos.\n$message"
                } else {
                    Toast.makeText(this, "Não foi possível carregar mais jogos: $message", Toast.LENGTH_LONG).show()
                }
            }
        }
        pageCall = call
    }

    private fun openGame(game: RetroGame) {
        startActivity(Intent(this, RetroGameDetailsActivity::class.java).apply {
            putExtra(RetroGameDetailsActivity.EXTRA_SLUG, game.slug)
            putExtra(RetroGameDetailsActivity.EXTRA_TITLE, game.title)
            putExtra(RetroGameDetailsActivity.EXTRA_COVER, game.coverImage)
            // A game with a blank platform uses this list's platform.
            putExtra(RetroGameDetailsActivity.EXTRA_PLATFORM, game.platform.ifBlank { platformSlug })
        })
    }

    /**
     * Returns the new state, so the card's heart can show it without a second store lookup.
     */
    private fun toggleFavorite(game: RetroGame): Boolean {
        val added = RetroFavoriteStore.toggle(this, game.slug, game.title, game.platform, game.coverImage)
        Toast.makeText(this, if (added) "Adicionado aos favoritos" else "Removido dos favoritos", Toast.LENGTH_SHORT).show()
        return added
    }

    // A held d-pad key repeats; the preview would only start and stop on every card it passes.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // repeatCount above 0 means the key is being held.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) preview.onFastNavigation()
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        preview.onPause()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }

    override fun onDestroy() {
        // Cancelled so no page answer arrives after the activity is gone.
        pageCall?.cancel()
        pageCall = null
        preview.release()
        super.onDestroy()
    }

    /**
     * Listeners are set on each bind because holders are reused for other games.
     */
    private inner class GameAdapter : RecyclerView.Adapter<GameAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val host: FrameLayout = view.findViewById(R.id.cardGame)
            val cover: ImageView = view.findViewById(R.id.retroGameCover)
            val badge: TextView = view.findViewById(R.id.tv_retro_video_badge)
            val title: TextView = view.findViewById(R.id.retroGameTitle)
            val info: TextView = view.findViewById(R.id.retroGameInfo)
            val heart: TextView = view.findViewById(R.id.btnFavHeart)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_retro_api_game, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val game = games[position]
            holder.title.text = game.title
            // Blank or zero parts are left out. Example: genre "Ação", year 1994 and a blank size
            // give "Ação  •  1994".
            holder.info.text = listOfNotNull(
                game.genre.takeIf { it.isNotBlank() },
                game.releaseYear.takeIf { it > 0 }?.toString(),
                game.fileSize.takeIf { it.isNotBlank() }
            ).joinToString("  •  ")
            // The badge needs both the flag and a non-blank URL.
            holder.badge.isVisible = game.hasVideo && game.videoUrl.isNotBlank()
            holder.badge.text = "▶ VÍDEO"
            // Read from the store on each bind, so a toggle made elsewhere shows when the card is
            // bound again.
            showHeart(holder.heart, RetroFavoriteStore.isFavorite(this@RetroRomListActivity, game.slug, game.title, game.platform))
            SafeImageLoader.load(
                this@RetroRomListActivity, game.coverImage, holder.cover,
                placeholder = android.R.drawable.ic_menu_gallery, width = 220, height = 300
            )
            holder.itemView.setOnClickListener { openGame(game) }
            holder.itemView.setOnLongClickListener {
                showHeart(holder.heart, toggleFavorite(game))
                true
            }
            holder.itemView.setOnFocusChangeListener { view, hasFocus ->
                view.isSelected = hasFocus
                holder.title.isSelected = hasFocus
                // Only gaining focus schedules a preview; losing it only clears the selected
                // state.
                if (hasFocus) preview.schedule(game, view, holder.host, holder.cover, holder.badge)
            }
        }

        override fun onViewRecycled(holder: Holder) {
            // Stops a preview tied to this card, so a reused holder does not keep playing the old
            // game's video.
            preview.stopForHost(holder.host)
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int = games.size
    }

    /**
     * Sets the symbol, colour and spoken description together, for both binding and toggling.
     */
    private fun showHeart(heart: TextView, favorite: Boolean) {
        heart.text = if (favorite) "♥" else "♡"
        heart.setTextColor(if (favorite) Color.rgb(0xE5, 0x39, 0x35) else Color.rgb(0xBD, 0xBD, 0xBD))
        heart.contentDescription = if (favorite) "Favorito" else "Não favorito"
    }

    companion object {
        const val EXTRA_PLATFORM_SLUG = "RETRO_LIST_PLATFORM_SLUG"
        const val EXTRA_PLATFORM_NAME = "RETRO_LIST_PLATFORM_NAME"
        /**
         * Games per request; the scroll threshold is reckoned in rows, not pages.
         */
        private const val PAGE_SIZE = 28

        fun openPlatform(context: Context, platformSlug: String, platformName: String) {
            context.startActivity(Intent(context, RetroRomListActivity::class.java).apply {
                putExtra(EXTRA_PLATFORM_SLUG, platformSlug)
                putExtra(EXTRA_PLATFORM_NAME, platformName)
                // Android needs NEW_TASK when an activity is started from a context that is not an
                // activity.
                if (context !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }
}
