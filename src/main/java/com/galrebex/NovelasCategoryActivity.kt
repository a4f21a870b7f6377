/*
 * Shows a sidebar of novela categories with per-category counts and a poster grid of the chosen
 * category's series, added 36 at a time. reloadCatalog reads DataHolder's series and categories.
 * It builds a per-category list and total keyed by category id, with "0" holding every series
 * judged a novela. loadContent copies one of those lists into fullNovelas, and appendNovelasPage
 * moves slices of it into shownNovelas, the list the grid adapter reads.
 * CategoryPosterGridController binds posters and asks for more pages through scheduleNextPage. A
 * main-thread watcher runs from onResume until onPause or onDestroy and rebuilds everything when
 * DataHolder.catalogGeneration changes.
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
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NovelasCategoryActivity : AppCompatActivity() {
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvSeries: RecyclerView
    private lateinit var tvPath: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var novelasAdapter: NovelasAdapter
    lateinit var posterController: CategoryPosterGridController
    /**
     * A blank value means no category is selected and the grid stays empty; onCreate defaults it
     * to "0", the all-novelas entry.
     */
    var selectedCategoryId: String = ""
    /**
     * fullNovelas holds the whole selected category, and shownNovelas is the prefix the adapter
     * displays; the adapter keeps this same list, so every change to it needs a matching notify
     * call.
     */
    private val fullNovelas = mutableListOf<SeriesStream>()
    private val shownNovelas = mutableListOf<SeriesStream>()
    /**
     * loadContent increments pageGeneration so appends posted for an earlier category are dropped;
     * pageAppendPending keeps at most one append posted at a time.
     */
    private var pageGeneration = 0
    private var pageAppendPending = false
    private val pageSize = 36

    private val repository = UnitVApp.instance.repository
    private var dns    = ""
    private var user   = ""
    private var pass   = ""
    private var screenPaused = false
    /**
     * Catalog generation the current lists were built from, compared with
     * DataHolder.catalogGeneration to spot a newer catalog.
     */
    private var loadedGeneration = -1L
    private val catalogUiHandler = Handler(Looper.getMainLooper())
    /**
     * Polls every 2.5 s; once the screen is paused or finishing it stops re-posting itself.
     */
    private val catalogUiWatcher = object : Runnable {
        override fun run() {
            if (screenPaused || isFinishing || isDestroyed) return
            if (::rvSeries.isInitialized && loadedGeneration != DataHolder.catalogGeneration) {
                reloadCatalog()
            }
            catalogUiHandler.postDelayed(this, 2500L)
        }
    }
    
    private var novelaCategories = listOf<Category>()
    var novelaTotals = emptyMap<String, Int>()
    /**
     * Category id to its series, plus "0" mapped to every novela; novelaTotals holds the matching
     * counts for the sidebar.
     */
    private var indexedNovelas = emptyMap<String, List<SeriesStream>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On failure onCreate returns before any view is bound, leaving the lateinit fields unset,
        // which is why onResume, onPause and onDestroy check isInitialized.
        if (!RuntimeLicenseGuard.check(this)) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_category) // Reusing layout

        BrandingHelper.applyWallpaper(this, findViewById(R.id.iv_wallpaper_bg))

        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        dns  = prefs.getString("DNS",  "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        rvCategories = findViewById(R.id.rv_series_categories_list)
        rvSeries     = findViewById(R.id.rv_series_list)
        tvPath       = findViewById(R.id.tv_series_category_path)
        // The spinner is created in code, added to the grid's parent, and starts hidden.
        progressBar  = ProgressBar(this).also {
            (rvSeries.parent as ViewGroup).addView(it)
            it.visibility = View.GONE
        }
        
        tvPath.text = "Novelas"
        rvSeries.layoutManager = GridLayoutManager(this, DeviceMemory.posterGridSpan(this))

        // Precedence is the saved selection, then a non-blank intent extra, then "0" for all
        // novelas.
        selectedCategoryId = savedInstanceState?.getString("selected_category")
            ?: intent.getStringExtra("CATEGORY_ID")?.takeIf { it.isNotBlank() } ?: "0"
        rvSeries.setHasFixedSize(true)
        rvSeries.setItemViewCacheSize(PosterGridPerformance.itemViewCacheSize(this))
        // The adapter never overrides getItemViewType, so view type 0 covers every poster card.
        rvSeries.recycledViewPool.setMaxRecycledViews(0, PosterGridPerformance.recycledPoolSize(this))
        // With no item animator, appended pages and poster-only rebinds appear without animation.
        rvSeries.itemAnimator = null

        // The adapter is given shownNovelas itself, not a copy.
        novelasAdapter = NovelasAdapter(shownNovelas) { s ->
            startActivity(Intent(this, SeriesDetailsActivity::class.java).apply {
                putExtra("SERIES_ID", s.seriesId)
                putExtra("SERIES_NAME", s.name)
                putExtra("SERIES_COVER", s.cover)
                putExtra("CATEGORY_ID", s.categoryId)
                putExtra("BACKDROP_XUI", s.backdropPath?.firstOrNull())
            })
        }
        rvSeries.adapter = novelasAdapter
        // The controller gets the cover, or else the first backdrop path, for a position, or null
        // when the position is out of range.
        posterController = CategoryPosterGridController(
            grid = rvSeries,
            adapter = novelasAdapter,
            requestPage = ::scheduleNextPage,
            posterAt = { position -> shownNovelas.getOrNull(position)?.let { it.cover ?: it.backdropPath?.firstOrNull() } }
        )
        
        // This runs after posterController exists because reloadCatalog may call reset or
        // loadContent on it.
        reloadCatalog()

        // Selection is blank here only when reloadCatalog dropped an id missing from the sidebar;
        // focus then goes to the first row after layout.
        if (selectedCategoryId.isBlank()) {
            rvCategories.post {
                rvCategories.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        }

        findViewById<View>(R.id.btn_back_series).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_series_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
    }

    /**
     * Nothing happens when an append is already posted or every item is shown. The captured token
     * drops a stale post: with 36 of 100 shown, switching category moves pageGeneration from 3 to
     * 4, so the append posted with token 3 is discarded.
     */
    private fun scheduleNextPage() {
        if (pageAppendPending || shownNovelas.size >= fullNovelas.size) return
        pageAppendPending = true
        val token = pageGeneration
        rvSeries.post {
            if (token != pageGeneration || screenPaused || isFinishing || isDestroyed) {
                pageAppendPending = false
                return@post
            }
            pageAppendPending = false
            appendNovelasPage()
        }
    }

    override fun onResume() {
        super.onResume()
        screenPaused = false
        if (::posterController.isInitialized) posterController.onResume()
        // The catalog may have changed while the screen was away, so reload now instead of waiting
        // for the watcher.
        if (::rvSeries.isInitialized && loadedGeneration != DataHolder.catalogGeneration) {
            reloadCatalog()
        }
        // Removing first keeps repeated resumes from running two watcher chains.
        catalogUiHandler.removeCallbacks(catalogUiWatcher)
        catalogUiHandler.postDelayed(catalogUiWatcher, 1200L)
    }

    override fun onPause() {
        screenPaused = true
        // This clears every pending post on the handler, the watcher included.
        catalogUiHandler.removeCallbacksAndMessages(null)
        if (::posterController.isInitialized) posterController.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("selected_category", selectedCategoryId)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        screenPaused = true
        catalogUiHandler.removeCallbacksAndMessages(null)
        if (::posterController.isInitialized) posterController.dispose()
        super.onDestroy()
    }

    /**
     * A series counts as a novela if any of its category ids is a novela id, or if its category
     * name or its own title looks like a novela.
     */
    private fun isNovela(series: SeriesStream, categoryIds: Set<String>): Boolean =
        CatalogMembership.categories(series).any(categoryIds::contains) ||
            CategoryNameUtils.categoryNameLooksLikeNovela(series.categoryName) ||
            CategoryNameUtils.categoryNameLooksLikeNovela(series.name)

    private fun novelaCategoryIds(): Set<String> {
        // Union of the ids CategoryNameUtils picks from all series categories and the sidebar ids,
        // minus "0".
        return CategoryNameUtils.novelaSeriesCategoryIds(DataHolder.seriesCategories) +
            novelaCategories.asSequence().map { it.categoryId }.filter { it != "0" }.toSet()
    }

    private fun reloadCatalog() {
        loadedGeneration = DataHolder.catalogGeneration
        val fromSeries = DataHolder.seriesCategories.filter { CategoryNameUtils.categoryNameLooksLikeNovela(it.categoryName) }
        val selected = intent.getStringExtra("CATEGORY_ID")?.let { id -> DataHolder.seriesCategories.firstOrNull { it.categoryId == id } }
        // The sidebar is "0" followed by categories whose names look like novelas, plus the
        // intent's category even if its name does not match, deduplicated by id and then passed
        // through the global novela category preferences.
        novelaCategories = listOf(Category("0", "Todas as novelas")) +
            CategoryPreferencesManager.applyGlobal(
                CategoryPreferencesManager.TYPE_NOVELAS,
                (fromSeries + listOfNotNull(selected)).distinctBy { it.categoryId }
            )
        // A selection that no longer appears in the sidebar is cleared.
        if (selectedCategoryId.isNotBlank() && novelaCategories.none { it.categoryId == selectedCategoryId }) selectedCategoryId = ""
        val ids = novelaCategoryIds()
        val validIds = novelaCategories.mapTo(hashSetOf()) { it.categoryId }
        // This is the fallback for series without category ids: a normalized category name maps to
        // every sidebar category with that name, and such a series is counted in each.
        val namedGroups = novelaCategories.filter { it.categoryId != "0" }.groupBy { CategoryNameUtils.normalizeForMatch(it.categoryName) }
        val counts = hashMapOf<String, Int>()
        val index = hashMapOf<String, MutableList<SeriesStream>>()
        val all = mutableListOf<SeriesStream>()
        // The "0" list takes only series that pass isNovela, while per-category lists take any
        // series whose category id is in the sidebar. For example, a series in sidebar category
        // "12" is counted under "12" even when isNovela rejects it.
        DataHolder.allSeries.forEach { s ->
            if (isNovela(s, ids)) all.add(s)
            val memberships = CatalogMembership.categories(s)
            if (memberships.isNotEmpty()) memberships.forEach { id ->
                if (id in validIds) {
                    counts[id] = counts.getOrDefault(id, 0) + 1
                    index.getOrPut(id) { mutableListOf() }.add(s)
                }
            } else if (!s.categoryName.isNullOrBlank()) {
                namedGroups[CategoryNameUtils.normalizeForMatch(s.categoryName)].orEmpty().forEach { c ->
                    counts[c.categoryId] = counts.getOrDefault(c.categoryId, 0) + 1
                    index.getOrPut(c.categoryId) { mutableListOf() }.add(s)
                }
            }
        }
        // This overwrites whatever count or list a series listed under id "0" produced, because
        // the map plus replaces that key too.
        counts["0"] = all.size
        novelaTotals = counts
        indexedNovelas = index + ("0" to all)
        setupSidebar(novelaCategories)
        // With nothing selected the grid is emptied and a prompt replaces the path.
        if (selectedCategoryId.isBlank()) {
            posterController.reset()
            fullNovelas.clear(); shownNovelas.clear(); novelasAdapter.notifyDataSetChanged()
            tvPath.text = "Novelas > Selecione uma categoria"
        } else loadContent(selectedCategoryId)
    }

    /**
     * A new adapter is built on each reload. Counts are read from novelaTotals when a row binds. A
     * click stores the selection, rebinds every row so only that row shows as selected, loads the
     * content and moves focus into the grid.
     */
    private fun setupSidebar(categories: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_sidebar_category, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val cat = categories[position]
                holder.itemView.findViewById<TextView>(R.id.tv_sidebar_category).text =
                    CategoryNameUtils.displayCategoryLabel(cat.categoryName)
                holder.itemView.findViewById<TextView>(R.id.tv_sidebar_category_count).text =
                    (novelaTotals[cat.categoryId] ?: 0).toString()
                holder.itemView.isSelected = cat.categoryId == selectedCategoryId
                holder.itemView.setOnClickListener {
                    selectedCategoryId = cat.categoryId
                    notifyDataSetChanged()
                    loadContent(cat.categoryId)
                    posterController.focusFirst()
                }
            }
            override fun getItemCount() = categories.size
        }
    }

    fun loadContent(categoryId: String) {
        posterController.reset()
        progressBar.visibility = View.VISIBLE
        // An unknown id yields an empty grid, and the path label falls back to "Todas".
        val filtered = indexedNovelas[categoryId].orEmpty()
        val catName = novelaCategories.find { it.categoryId == categoryId }?.categoryName ?: "Todas"
        tvPath.text = "Novelas > ${CategoryNameUtils.displayCategoryLabel(catName)}"
        progressBar.visibility = View.GONE
        // Order matters here. The generation bump voids posted appends, the lists are cleared and
        // the adapter told before the first page is added. With 80 items, positions 0 to 35
        // appear.
        pageGeneration++; pageAppendPending = false; fullNovelas.clear(); fullNovelas.addAll(filtered); shownNovelas.clear(); novelasAdapter.notifyDataSetChanged(); appendNovelasPage()
        rvSeries.scrollToPosition(0)
    }

    /**
     * Example: with 36 of 80 shown, end is 72 and 36 rows are inserted at 36; the next call adds
     * 8; after that end equals start and nothing happens.
     */
    private fun appendNovelasPage() {
        val start = shownNovelas.size
        val end = (start + pageSize).coerceAtMost(fullNovelas.size)
        if (end <= start) return
        shownNovelas.addAll(fullNovelas.subList(start, end))
        novelasAdapter.notifyItemRangeInserted(start, end - start)
    }

    inner class NovelasAdapter(private val items: List<SeriesStream>, private val onClick: (SeriesStream) -> Unit) : RecyclerView.Adapter<NovelasAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false)
            return VH(v)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val s = items[position]
            holder.tv.text = s.name
            posterController.bindPoster(holder.iv, s.name, "tv", s.cover ?: s.backdropPath?.firstOrNull())
            // Focus changes mark the title selected so it can scroll, and pass the card's current
            // position to the controller; key events go to the controller as well.
            holder.itemView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus
                if (hasFocus) posterController.onCardFocused(holder.bindingAdapterPosition)
            }
            holder.itemView.setOnKeyListener { card, _, event -> posterController.onCardKey(card, event) }
            holder.itemView.setOnClickListener { onClick(s) }
            holder.itemView.isFocusable = true
        }

        /**
         * A poster-only payload rebinds just the image and keeps the listeners; anything else
         * falls through to the full bind.
         */
        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains(CategoryPosterGridController.POSTER_PAYLOAD)) {
                val item = items[position]
                posterController.bindPoster(holder.iv, item.name, "tv", item.cover ?: item.backdropPath?.firstOrNull())
            } else super.onBindViewHolder(holder, position, payloads)
        }

        override fun getItemCount() = items.size
        /**
         * The poster is cleared before the holder is reused for another series.
         */
        override fun onViewRecycled(holder: VH) {
            posterController.clearPoster(holder.iv)
            super.onViewRecycled(holder)
        }

        /**
         * The poster and title views are looked up once per card.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.poster_image)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }
    }
}
