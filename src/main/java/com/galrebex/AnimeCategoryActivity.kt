/*
 * Builds an anime browsing screen from the shared catalog in DataHolder. It takes series from the
 * anime series categories, plus movies from VOD categories whose names hold an anime keyword and
 * are not adult. reloadCatalog rebuilds the item list, the sidebar categories, the per-category
 * counts and the per-category index, then showCategory fills visibleAnime, which the poster
 * adapter reads by reference. While the screen is resumed, a main-thread handler compares
 * DataHolder.catalogGeneration every 2.5 s and reloads on change; onPause and onDestroy cancel it.
 * Category ids carry a "series:" or "vod:" prefix, with "0" meaning all anime.
 */
package com.galrebex

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AnimeCategoryActivity : AppCompatActivity() {

    /**
     * Sidebar entries; after reloadCatalog index 0 is always the "0" all-anime entry.
     * CategoryAdapter holds this same list instance.
     */
    private val categories = mutableListOf<Category>()
    private val allAnime = mutableListOf<AnimeItem>()
    /**
     * Shared by reference with AnimeAdapter, so it is cleared and refilled in place, followed by
     * notifyDataSetChanged, never reassigned.
     */
    private val visibleAnime = mutableListOf<AnimeItem>()
    /**
     * "" means no category is selected (empty grid); "0" means all anime.
     */
    private var selectedId = ""
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var animeAdapter: AnimeAdapter
    private lateinit var path: TextView
    private lateinit var posterController: CategoryPosterGridController
    private var screenPaused = false
    /**
     * Item counts keyed by prefixed category id, with "0" holding the total; CategoryAdapter reads
     * it at bind time.
     */
    private var categoryTotals: Map<String, Int> = emptyMap()
    /**
     * Items per prefixed category id; an item in several categories is in each of their lists.
     */
    private var indexedAnime: Map<String, List<AnimeItem>> = emptyMap()
    /**
     * Catalog generation the current lists were built from; a mismatch with
     * DataHolder.catalogGeneration triggers a rebuild.
     */
    private var loadedGeneration = -1L
    private val catalogUiHandler = Handler(Looper.getMainLooper())

    // Reloads the screen whenever the shared catalog generation changes while visible.
    private val catalogUiWatcher = object : Runnable {
        override fun run() {
            // When paused or finishing it neither reloads nor reposts, so the loop ends until
            // onResume restarts it.
            if (!screenPaused && !isFinishing && !isDestroyed) {
                // The isInitialized test covers an onCreate that returned before the adapters
                // existed.
                if (::animeAdapter.isInitialized &&
                    loadedGeneration != DataHolder.catalogGeneration) {
                    reloadCatalog()
                }
                // Reposting itself keeps the check running every 2500 ms until the condition above
                // fails or the callbacks are removed.
                catalogUiHandler.postDelayed(this, 2500L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves every lateinit field unset, which is why onResume, onPause and
        // onDestroy test isInitialized first.
        if (!RuntimeLicenseGuard.check(this)) {
            return
        }
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_anime_category)

        findViewById<View>(R.id.btn_back_anime).setOnClickListener { finish() }
        path = findViewById(R.id.tv_anime_path)
        animeAdapter = AnimeAdapter(visibleAnime)
        val posterGrid = findViewById<RecyclerView>(R.id.rv_anime_items)
        posterGrid.layoutManager = GridLayoutManager(
            this, DeviceMemory.posterGridSpan(this)
        )
        posterGrid.setHasFixedSize(true)
        posterGrid.setItemViewCacheSize(PosterGridPerformance.itemViewCacheSize(this))
        // AnimeAdapter defines no getItemViewType, so view type 0 covers every poster card.
        posterGrid.recycledViewPool.setMaxRecycledViews(0, PosterGridPerformance.recycledPoolSize(this))
        posterGrid.itemAnimator = null
        posterGrid.adapter = animeAdapter
        // The last lambda maps a grid position to its poster URL; getOrNull yields null for
        // positions past the end after visibleAnime shrinks.
        posterController = CategoryPosterGridController(
            posterGrid,
            animeAdapter,
            {},
            { position -> visibleAnime.getOrNull(position)?.image }
        )
        categoryAdapter = CategoryAdapter(categories) { showCategory(it) }
        val categoryGrid = findViewById<RecyclerView>(R.id.rv_anime_categories)
        categoryGrid.layoutManager = LinearLayoutManager(this)
        categoryGrid.adapter = categoryAdapter
        // Saved state wins, then a non-blank intent extra, else "0". A saved "" comes back
        // non-null from getString, so a screen restored with no selection stays unselected.
        selectedId = savedInstanceState?.getString("selected_category")
            ?: intent.getStringExtra("CATEGORY_ID")?.takeIf { it.isNotBlank() } ?: "0"
        // May blank selectedId if the chosen id is no longer among the rebuilt categories.
        reloadCatalog()

        // Focus goes to the first sidebar row through post, because view holders exist only after
        // the RecyclerView lays out.
        if (selectedId.isBlank()) {
            findViewById<RecyclerView>(R.id.rv_anime_categories).post {
                findViewById<RecyclerView>(R.id.rv_anime_categories)
                    .findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        screenPaused = false
        if (::posterController.isInitialized) {
            posterController.onResume()
        }
        // Picks up catalog changes made while another activity was in front.
        if (::animeAdapter.isInitialized &&
            loadedGeneration != DataHolder.catalogGeneration) {
            reloadCatalog()
        }
        // Removing first prevents two watcher loops from running at once; the first check then
        // comes after 1200 ms.
        catalogUiHandler.removeCallbacks(catalogUiWatcher)
        catalogUiHandler.postDelayed(
            catalogUiWatcher,
            1200L
        )
    }

    override fun onPause() {
        screenPaused = true
        // Passing null removes every pending runnable on this handler, the watcher included.
        catalogUiHandler.removeCallbacksAndMessages(null)
        if (::posterController.isInitialized) {
            posterController.onPause()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("selected_category", selectedId)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        screenPaused = true
        catalogUiHandler.removeCallbacksAndMessages(null)
        if (::posterController.isInitialized) {
            posterController.dispose()
        }
        super.onDestroy()
    }

    private fun reloadCatalog() {
        // Recorded before rebuilding, so the watcher does not redo the reload for the same
        // generation.
        loadedGeneration = DataHolder.catalogGeneration
        val animeSeriesIds = CategoryNameUtils.animeSeriesCategoryIds(DataHolder.seriesCategories)
        val animeVodIds = DataHolder.vodCategories
            .filter {
                !CategoryNameUtils.isAdultCategoryName(it.categoryName) &&
                    CategoryNameUtils.categoryContainsAnyKeyword(
                        it.categoryName,
                        listOf("anime", "animes", "crunchyroll")
                    )
            }
            .map { it.categoryId }
            .toSet()

        // distinctBy keeps the first entry per seriesId or streamId, so a title listed twice
        // appears once. A movie qualifies if it belongs to any of the anime VOD categories.
        allAnime.clear()
        allAnime.addAll(
            DataHolder.allSeries
                .filter { CategoryNameUtils.isAnimeSeriesStream(it, animeSeriesIds) }
                .distinctBy { it.seriesId }
                .map { AnimeItem(series = it) }
        )
        allAnime.addAll(
            DataHolder.allMovies
                .filter { movie -> animeVodIds.any { CatalogMembership.matches(movie, it) } }
                .distinctBy { it.streamId }
                .map { AnimeItem(movie = it) }
        )

        // Prefixes keep the two id spaces apart: series category "5" and VOD category "5" become
        // "series:5" and "vod:5".
        categories.clear()
        categories.add(Category("0", "Todos os animes"))
        categories.addAll(
            DataHolder.seriesCategories
                .filter { animeSeriesIds.contains(it.categoryId) }
                .distinctBy { it.categoryId }
                .map { Category("series:${it.categoryId}", it.categoryName) }
        )
        categories.addAll(
            DataHolder.vodCategories
                .filter { animeVodIds.contains(it.categoryId) }
                .distinctBy { it.categoryId }
                .map { Category("vod:${it.categoryId}", it.categoryName) }
        )
        // Preferences are applied to everything except the all-anime entry (drop(1)), and the list
        // is then rebuilt with "0" back on top, so that entry is never reordered or removed.
        val global = CategoryPreferencesManager.applyGlobal(CategoryPreferencesManager.TYPE_ANIME, categories.drop(1))
        categories.clear()
        categories.add(Category("0", "Todos os animes"))
        categories.addAll(global)
        // For example, a restored "vod:12" missing from the new catalog becomes "", so the screen
        // shows the no-selection state.
        if (selectedId.isNotBlank() && categories.none { it.categoryId == selectedId }) {
            selectedId = ""
        }

        val totals = HashMap<String, Int>()
        val grouped = HashMap<String, MutableList<AnimeItem>>()
        // An item whose CatalogMembership categories are ["3","7"] adds one to "series:3" and
        // "series:7" and is indexed under both; keys with no sidebar row are stored but never
        // shown.
        for (item in allAnime) {
            val itemCategories = when {
                item.series != null -> CatalogMembership.categories(item.series).map { "series:$it" }
                item.movie != null -> CatalogMembership.categories(item.movie).map { "vod:$it" }
                else -> emptyList()
            }
            itemCategories.forEach { key ->
                totals[key] = (totals[key] ?: 0) + 1
                grouped.getOrPut(key) { mutableListOf() }.add(item)
            }
        }
        // The "0" total is the item count, not the sum of category counts, which can exceed it
        // when items share categories.
        totals["0"] = allAnime.size
        categoryTotals = totals
        indexedAnime = grouped
        categoryAdapter.selectedId = selectedId
        categoryAdapter.notifyDataSetChanged()
        // With no selection the grid is emptied and the empty label hidden, leaving only the
        // prompt in the path text.
        if (selectedId.isBlank()) {
            visibleAnime.clear()
            posterController.reset()
            animeAdapter.notifyDataSetChanged()
            path.text = "Animes > Selecione uma categoria"
            findViewById<View>(R.id.tv_anime_empty).visibility = View.GONE
        } else {
            // first cannot throw here, since the check above blanked any id not present in
            // categories.
            showCategory(categories.first { it.categoryId == selectedId })
        }
    }

    private fun matches(item: AnimeItem, categoryId: String): Boolean = when {
        categoryId == "0" -> true
        categoryId.startsWith("series:") ->
            item.series?.let { CatalogMembership.matches(it, categoryId.removePrefix("series:")) } == true
        categoryId.startsWith("vod:") ->
            item.movie?.let { CatalogMembership.matches(it, categoryId.removePrefix("vod:")) } == true
        else -> false
    }

    /**
     * Called from sidebar clicks and from reloadCatalog; it reads the prebuilt index instead of
     * filtering allAnime again.
     */
    private fun showCategory(category: Category) {
        selectedId = category.categoryId
        posterController.reset()
        categoryAdapter.selectedId = category.categoryId
        categoryAdapter.notifyDataSetChanged()
        visibleAnime.clear()
        // "0" shows allAnime in build order, series before movies; an id missing from the index
        // gives an empty list and the empty label.
        val matchingItems = if (category.categoryId == "0") {
            allAnime
        } else {
            indexedAnime[category.categoryId] ?: emptyList()
        }
        visibleAnime.addAll(matchingItems)
        path.text = "Animes > ${CategoryNameUtils.displayCategoryLabel(category.categoryName)}"
        animeAdapter.notifyDataSetChanged()
        // Scrolling to the top before focusFirst puts focus on the first card of the new list.
        findViewById<RecyclerView>(R.id.rv_anime_items).scrollToPosition(0)
        findViewById<View>(R.id.tv_anime_empty).visibility =
            if (visibleAnime.isEmpty()) View.VISIBLE else View.GONE
        posterController.focusFirst()
    }

    /**
     * reloadCatalog sets exactly one of series or movie per item; name falls back to "" when
     * neither has one.
     */
    private data class AnimeItem(
        val series: SeriesStream? = null,
        val movie: VodStream? = null
    ) {
        val name: String get() = series?.name ?: movie?.name ?: ""
        /**
         * Series cover first, then the first series backdrop, then the movie icon; for a movie
         * item the series chain is null, so streamIcon is used.
         */
        val image: String? get() = series?.cover ?: series?.backdropPath?.firstOrNull() ?: movie?.streamIcon
    }

    private inner class CategoryAdapter(
        private val items: List<Category>,
        private val onClick: (Category) -> Unit
    ) : RecyclerView.Adapter<CategoryAdapter.Holder>() {
        /**
         * Overwritten by the activity before each notifyDataSetChanged; the matching row is drawn
         * selected.
         */
        var selectedId = "0"

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_sidebar_category, parent, false)
        )

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            val selected = item.categoryId == selectedId
            holder.name.text = CategoryNameUtils.displayCategoryLabel(item.categoryName)
            // Counts come from the activity's categoryTotals at bind time, so a reload plus notify
            // refreshes them; an id without an entry shows 0.
            holder.count.text = (categoryTotals[item.categoryId] ?: 0).toString()
            holder.itemView.isSelected = selected
            holder.name.isSelected = selected
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount() = items.size
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tv_sidebar_category)
            val count: TextView = v.findViewById(R.id.tv_sidebar_category_count)
        }
    }

    private inner class AnimeAdapter(private val items: List<AnimeItem>) :
        RecyclerView.Adapter<AnimeAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false)
        )

        override fun onBindViewHolder(h: Holder, position: Int) {
            val item = items[position]
            h.title.text = item.name
            // A recycled card may already hold focus, so the title's selected state is synced at
            // bind and then by the focus listener.
            h.title.isSelected = h.itemView.hasFocus()
            posterController.bindPoster(
                h.cover,
                item.name,
                if (item.series != null) "tv" else "movie",
                item.image
            )
            h.itemView.setOnFocusChangeListener { _, focused ->
                h.title.isSelected = focused
                // bindingAdapterPosition is read when focus arrives, not captured at bind, so it
                // follows later list changes; RecyclerView reports NO_POSITION (-1) for a card no
                // longer bound.
                if (focused) posterController.onCardFocused(h.bindingAdapterPosition)
            }
            h.itemView.setOnKeyListener { card, _, event ->
                posterController.onCardKey(card, event)
            }
            // The click uses the item captured at this bind and opens series or movie details with
            // the matching extras.
            h.itemView.setOnClickListener {
                when {
                    item.series != null -> startActivity(Intent(this@AnimeCategoryActivity, SeriesDetailsActivity::class.java).apply {
                        putExtra("SERIES_ID", item.series.seriesId)
                        putExtra("SERIES_NAME", item.series.name)
                        putExtra("SERIES_COVER", item.series.cover)
                        putExtra("CATEGORY_ID", item.series.categoryId)
                        putExtra("BACKDROP_XUI", item.series.backdropPath?.firstOrNull())
                    })
                    item.movie != null -> startActivity(Intent(this@AnimeCategoryActivity, MovieDetailsActivity::class.java).apply {
                        putExtra("STREAM_ID", item.movie.streamId)
                        putExtra("MOVIE_NAME", item.movie.name)
                        putExtra("STREAM_ICON", item.movie.streamIcon)
                        putExtra("CONTAINER", item.movie.containerExtension)
                        putExtra("CATEGORY_ID", item.movie.categoryId)
                        putExtra("BACKDROP_XUI", item.movie.backdropPath?.firstOrNull())
                    })
                }
            }
        }

        /**
         * A POSTER_PAYLOAD update only rebinds the cover image, leaving title and listeners as
         * they were; any other payload goes to super, which runs the full two-argument bind.
         */
        override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains(CategoryPosterGridController.POSTER_PAYLOAD)) {
                val item = items[position]
                posterController.bindPoster(
                    holder.cover,
                    item.name,
                    if (item.series != null) "tv" else "movie",
                    item.image
                )
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        }

        override fun onViewRecycled(holder: Holder) {
            // The cover is handed to the controller before the holder is reused for another item.
            posterController.clearPoster(holder.cover)
            super.onViewRecycled(holder)
        }
        override fun getItemCount() = items.size
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val cover: ImageView = v.findViewById(R.id.iv_poster)
            val title: TextView = v.findViewById(R.id.tv_name)
        }
    }
}
