/*
 * Shows a kids movie catalog as a sidebar of categories with counts beside a paged poster grid.
 * Catalog lists are read from DataHolder on the main thread, then filtered and counted on one
 * background worker, and the result is applied back on the main thread. A result is applied only
 * if its request number is still current and the screen is neither paused nor finishing. Two
 * request counters plus pageGeneration discard stale worker results and posted page appends, and
 * onPause and onDestroy bump them. While resumed, a watcher polls DataHolder.catalogGeneration and
 * reloads when it changes.
 */
package com.galrebex

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Activity state is touched only on the main thread; the worker gets copies of the inputs it needs
 * and returns its result through catalogUiHandler.
 */
class KidsCategoryActivity : AppCompatActivity() {

    private lateinit var path: TextView
    private lateinit var grid: RecyclerView
    private lateinit var moviesAdapter: KidsMoviesAdapter
    private lateinit var posterController: CategoryPosterGridController
    private lateinit var sidebarAdapter: KidsSidebarAdapter

    /**
     * Kids movies from the last successful snapshot; every category filter runs against this list.
     */
    private var kidsMovies: List<VodStream> = emptyList()
    /**
     * The movies adapter holds this exact list, so it is changed in place and followed by notify
     * calls instead of being replaced.
     */
    private val shownMovies = mutableListOf<VodStream>()
    private var categories: List<Category> = emptyList()
    private var selectedCategoryId: String = ""
    private var categoryTotals: Map<String, Int> = emptyMap()
    /**
     * Full list for the current category; moviesShownCount says how much of it has been copied
     * into shownMovies.
     */
    private var selectedMovies: List<VodStream> = emptyList()
    private var moviesShownCount = 0
    private var pageAppendPending = false
    /**
     * Bumped whenever grid contents reset or the screen pauses, so a page append posted earlier
     * sees a mismatch and does nothing.
     */
    private var pageGeneration = 0
    /**
     * Catalog generation seen at the last reload; set to -1 when a result is dropped during a
     * pause, so the next comparison normally fails and forces a reload.
     */
    private var loadedGeneration = -1L
    /**
     * Stops onResume from retrying an empty catalog after a failure; a retry happens instead when
     * the user picks a category.
     */
    private var catalogLoadFailed = false
    private var screenPaused = false

    /**
     * One thread, so snapshot builds and category filters run one at a time in submission order.
     */
    private val catalogWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "kids-catalog").apply { priority = Thread.NORM_PRIORITY - 1 }
    }
    /**
     * Each worker job keeps the value from its own increment and is applied only if that value is
     * still current when it returns.
     */
    private val catalogRequest = AtomicInteger()
    private val categoryRequest = AtomicInteger()
    private val catalogUiHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 2.5 s until paused or finishing; onResume posts it again after 1.2
     * s.
     */
    private val catalogUiWatcher = object : Runnable {
        override fun run() {
            if (screenPaused || isFinishing || isDestroyed) return
            if (::moviesAdapter.isInitialized && loadedGeneration != DataHolder.catalogGeneration) reloadCatalog()
            catalogUiHandler.postDelayed(this, 2500L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a failed check no lateinit field is set, which is why onResume, onPause, onDestroy
        // and the watcher test isInitialized first.
        if (!RuntimeLicenseGuard.check(this)) return
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_kids_category)

        findViewById<View>(R.id.btn_back_kids).setOnClickListener { finish() }

        path = findViewById(R.id.tv_category_path)
        grid = findViewById(R.id.rv_kids_movies)
        grid.layoutManager = GridLayoutManager(this, DeviceMemory.posterGridSpan(this))
        grid.setHasFixedSize(true)
        grid.setItemViewCacheSize(PosterGridPerformance.itemViewCacheSize(this))
        // View type 0 is the only type the movies adapter produces, since it does not override
        // getItemViewType.
        grid.recycledViewPool.setMaxRecycledViews(0, PosterGridPerformance.recycledPoolSize(this))
        moviesAdapter = KidsMoviesAdapter(shownMovies)
        grid.itemAnimator = null
        grid.adapter = moviesAdapter
        // The controller gets a callback that requests another page, and a position-to-poster
        // lookup with the same streamIcon-then-first-backdrop fallback used when binding.
        posterController = CategoryPosterGridController(grid, moviesAdapter, { scheduleNextPage() }) { position ->
            shownMovies.getOrNull(position)?.let { it.streamIcon ?: it.backdropPath?.firstOrNull() }
        }

        sidebarAdapter = KidsSidebarAdapter()
        findViewById<RecyclerView>(R.id.rv_kids_categories).apply {
            layoutManager = LinearLayoutManager(this@KidsCategoryActivity)
            adapter = sidebarAdapter
        }

        // Saved state wins, then a non-blank intent extra, then "0", the all-kids row.
        selectedCategoryId = savedInstanceState?.getString("selected_category")
            ?: intent.getStringExtra("CATEGORY_ID")?.takeIf { it.isNotBlank() }
                ?: "0"

        reloadCatalog()

        if (selectedCategoryId.isBlank()) {
            findViewById<RecyclerView>(R.id.rv_kids_categories).post {
                findViewById<RecyclerView>(R.id.rv_kids_categories)
                    .findViewHolderForAdapterPosition(0)
                    ?.itemView
                    ?.requestFocus()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        screenPaused = false
        if (::posterController.isInitialized) posterController.onResume()
        // Reloads if the holder's generation moved, or if nothing is loaded and the last attempt
        // did not fail.
        if (::moviesAdapter.isInitialized && (loadedGeneration != DataHolder.catalogGeneration || kidsMovies.isEmpty() && !catalogLoadFailed)) {
            reloadCatalog()
        }
        // Removing first keeps repeated resumes from stacking several watcher loops.
        catalogUiHandler.removeCallbacks(catalogUiWatcher)
        catalogUiHandler.postDelayed(catalogUiWatcher, 1200L)
    }

    override fun onPause() {
        screenPaused = true
        // Invalidates posted page appends and in-flight category filters; a catalog result is
        // handled by the check in its own callback.
        pageGeneration++
        pageAppendPending = false
        categoryRequest.incrementAndGet()
        // Drops the watcher, which onResume posts again. A worker result still lands, finds the
        // pause and has onResume load again.
        catalogUiHandler.removeCallbacks(catalogUiWatcher)
        if (::posterController.isInitialized) posterController.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("selected_category", selectedCategoryId)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        screenPaused = true
        // Bumping every counter turns any in-flight result or posted append into a no-op;
        // shutdownNow then stops the worker.
        catalogRequest.incrementAndGet(); categoryRequest.incrementAndGet(); pageGeneration++
        catalogUiHandler.removeCallbacksAndMessages(null)
        if (::posterController.isInitialized) posterController.dispose()
        catalogWorker.shutdownNow()
        super.onDestroy()
    }

    private fun reloadCatalog() {
        // Recorded before the build starts, so a generation change during the build triggers
        // another reload on a later watcher tick.
        loadedGeneration = DataHolder.catalogGeneration
        val request = catalogRequest.incrementAndGet()
        // A pending category filter ran against the old movie list, so it is dropped too.
        categoryRequest.incrementAndGet()
        // DataHolder is read here on the main thread and only these references are handed to the
        // worker.
        val allMovies = DataHolder.allMovies
        val allCategories = DataHolder.vodCategories

        // A placeholder all-kids row keeps the sidebar non-empty while the first load runs.
        if (categories.isEmpty()) {
            categories = listOf(Category("0", "Todos os infantis"))
            categoryTotals = mapOf("0" to 0)
            sidebarAdapter.notifyDataSetChanged()
        }
        if (kidsMovies.isEmpty()) path.text = "Infantil > Carregando categorias..."

        catalogWorker.execute {
            // runCatching turns any exception in the build into a failure handled on the main
            // thread.
            val snapshot = runCatching { buildCatalogSnapshot(allMovies, allCategories) }
            catalogUiHandler.post {
                // A result arriving while paused is discarded, and the reset generation makes
                // onResume load again.
                if (screenPaused) loadedGeneration = -1L
                if (request != catalogRequest.get() || screenPaused || isFinishing || isDestroyed) return@post
                snapshot.onSuccess { applyCatalogSnapshot(it) }.onFailure { showCatalogLoadError() }
            }
        }
    }

    private fun buildCatalogSnapshot(allMovies: List<VodStream>, allCategories: List<Category>): KidsCatalogSnapshot {
        // Drops id "0" and adult names, keeps kids names, and keeps the first category for each
        // repeated id.
        val kidsCategories = allCategories.asSequence()
            .filter { it.categoryId != "0" && !CategoryNameUtils.isAdultCategoryName(it.categoryName) && CategoryNameUtils.isKidsVodCategoryName(it.categoryName) }
            .distinctBy { it.categoryId }.toList()
        val ordered = ArrayList<Category>(kidsCategories.size + 1)
        ordered.add(Category("0", "Todos os infantis"))
        ordered.addAll(CategoryPreferencesManager.applyGlobal(CategoryPreferencesManager.TYPE_KIDS, kidsCategories))
        // Counts are limited to ids that actually appear in the sidebar.
        val validIds = ordered.asSequence().map { it.categoryId }.toHashSet()

        val movies = CategoryNameUtils.selectKidsVodMovies(allMovies, allCategories)
        val totals = mutableMapOf<String, Int>()
        // A movie in categories "12" and "15", both listed, adds one to each total.
        movies.forEach { movie -> CatalogMembership.categories(movie).filter { it in validIds }.forEach { totals[it] = (totals[it] ?: 0) + 1 } }
        // Overwritten with the movie count, so any membership recorded for "0" does not inflate
        // the all-kids total.
        totals["0"] = movies.size
        return KidsCatalogSnapshot(movies, ordered, totals)
    }

    private fun applyCatalogSnapshot(snapshot: KidsCatalogSnapshot) {
        kidsMovies = snapshot.movies
        categories = snapshot.categories
        categoryTotals = snapshot.totals
        catalogLoadFailed = false
        // Falls back to all kids when the remembered category is no longer listed.
        if (categories.none { it.categoryId == selectedCategoryId }) selectedCategoryId = "0"
        sidebarAdapter.notifyDataSetChanged()
        showCategory(selectedCategoryId, requestGridFocus = true)
    }

    private fun showCatalogLoadError() {
        catalogLoadFailed = true
        if (categories.isEmpty()) {
            categories = listOf(Category("0", "Todos os infantis"))
            categoryTotals = mapOf("0" to 0)
            sidebarAdapter.notifyDataSetChanged()
        }
        path.text = "Infantil > Não foi possível carregar. Selecione Todos para tentar novamente"
    }

    private fun showCategory(categoryId: String, requestGridFocus: Boolean = true) {
        // Unknown ids resolve to "0", so the selection always names a listed row or the all-kids
        // row.
        val safeCategoryId = categories.firstOrNull { it.categoryId == categoryId }?.categoryId ?: "0"
        selectedCategoryId = safeCategoryId
        // After a failed load with nothing cached, choosing any row retries the catalog instead of
        // showing an empty grid.
        if (catalogLoadFailed && kidsMovies.isEmpty()) {
            reloadCatalog()
            return
        }
        posterController.reset()
        sidebarAdapter.notifyDataSetChanged()

        val category = categories.firstOrNull { it.categoryId == safeCategoryId }
        val categoryLabel = CategoryNameUtils.displayCategoryLabel(category?.categoryName ?: "Todos")
        val request = categoryRequest.incrementAndGet()
        // The all-kids row needs no filtering and is shown at once from kidsMovies.
        if (safeCategoryId == "0") {
            submitMoviesPaged(kidsMovies, requestGridFocus)
            path.text = "Infantil > $categoryLabel"
            return
        }
        // Captured on the main thread so the worker filters the list that was current when the row
        // was chosen.
        val source = kidsMovies
        // Empties the grid at once so the previous category's posters do not linger while
        // filtering runs.
        clearVisibleMovies()
        path.text = "Infantil > $categoryLabel · Carregando..."
        catalogWorker.execute {
            val result = runCatching { source.filter { CatalogMembership.matches(it, safeCategoryId) } }
            catalogUiHandler.post {
                if (screenPaused) loadedGeneration = -1L
                // Same staleness rule as catalog results, keyed on categoryRequest, so only the
                // last chosen category is shown.
                if (request != categoryRequest.get() || screenPaused || isFinishing || isDestroyed) return@post
                result.onSuccess { submitMoviesPaged(it, requestGridFocus); path.text = "Infantil > $categoryLabel" }
                    .onFailure { path.text = "Infantil > Não foi possível abrir $categoryLabel. Tente novamente" }
            }
        }
    }

    /**
     * Resets paging and shows the first page; reset mode calls notifyDataSetChanged even for an
     * empty list.
     */
    private fun submitMoviesPaged(list: List<VodStream>, requestGridFocus: Boolean) {
        pageGeneration++
        pageAppendPending = false
        selectedMovies = list
        shownMovies.clear()
        moviesShownCount = 0
        posterController.reset()
        appendNextMoviesPage(reset = true)
        grid.scrollToPosition(0)
        if (requestGridFocus && shownMovies.isNotEmpty()) posterController.focusFirst()
    }

    private fun clearVisibleMovies() {
        pageGeneration++
        pageAppendPending = false
        selectedMovies = emptyList()
        moviesShownCount = 0
        shownMovies.clear()
        moviesAdapter.notifyDataSetChanged()
        grid.scrollToPosition(0)
    }

    private fun scheduleNextPage() {
        // At most one append is pending at a time, and none once every selected movie is shown.
        if (pageAppendPending || moviesShownCount >= selectedMovies.size) return
        pageAppendPending = true
        val expectedGeneration = pageGeneration
        // The append runs in a later main-thread message, after checking that no reset or pause
        // happened in between.
        grid.post {
            val valid = expectedGeneration == pageGeneration && !screenPaused && !isFinishing && !isDestroyed
            // Cleared even when the append is skipped, so later requests are not blocked.
            pageAppendPending = false
            if (valid) appendNextMoviesPage()
        }
    }

    private fun appendNextMoviesPage(reset: Boolean = false) {
        // With reset true this still runs on an empty list, so the grid gets cleared.
        if (!reset && moviesShownCount >= selectedMovies.size) return
        val start = shownMovies.size
        // With 60 movies, 48 shown and a 24-item page, end is capped at 60, adding 12 and
        // inserting range 48 to 59.
        val pageSize = if (DeviceMemory.isLowRam(this)) 12 else 24
        val end = (start + pageSize).coerceAtMost(selectedMovies.size)
        if (end > start) shownMovies.addAll(selectedMovies.subList(start, end))
        moviesShownCount = end
        if (reset) moviesAdapter.notifyDataSetChanged() else if (end > start) moviesAdapter.notifyItemRangeInserted(start, end - start)
    }

    /**
     * Reads shownMovies by reference, so its count follows each append.
     */
    inner class KidsMoviesAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<KidsMoviesAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            posterController.bindPoster(holder.iv, item.name, "movie", item.streamIcon ?: item.backdropPath?.firstOrNull())
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus
                // Reads bindingAdapterPosition at focus time, since the bound position can change
                // after later inserts.
                if (hasFocus) posterController.onCardFocused(holder.bindingAdapterPosition)
            }
            holder.itemView.setOnKeyListener { v, _, e -> posterController.onCardKey(v, e) }
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@KidsCategoryActivity, MovieDetailsActivity::class.java).apply {
                    putExtra("STREAM_ID", item.streamId); putExtra("MOVIE_NAME", item.name); putExtra("STREAM_ICON", item.streamIcon); putExtra("BACKDROP_XUI", item.backdropPath?.firstOrNull()); putExtra("CONTAINER", item.containerExtension); putExtra("CATEGORY_ID", item.categoryId)
                })
            }
        }
        /**
         * A poster payload rebinds only the image, leaving the title and listeners as they are.
         */
        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains(CategoryPosterGridController.POSTER_PAYLOAD)) {
                val item = list[position]
                posterController.bindPoster(holder.iv, item.name, "movie", item.streamIcon ?: item.backdropPath?.firstOrNull())
            } else super.onBindViewHolder(holder, position, payloads)
        }
        override fun getItemCount(): Int = list.size
        /**
         * Clears the poster so a recycled card does not show the previous movie's image.
         */
        override fun onViewRecycled(holder: VH) { posterController.clearPoster(holder.iv); super.onViewRecycled(holder) }
    }

    private inner class KidsSidebarAdapter : RecyclerView.Adapter<KidsSidebarAdapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tv_sidebar_category)
            val count: TextView = v.findViewById(R.id.tv_sidebar_category_count)
        }
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_sidebar_category, parent, false))
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val cat = categories[position]
            holder.title.text = CategoryNameUtils.displayCategoryLabel(cat.categoryName)
            holder.count.text = (categoryTotals[cat.categoryId] ?: 0).toString()
            holder.itemView.isSelected = cat.categoryId == selectedCategoryId
            holder.title.isSelected = holder.itemView.isSelected
            // Sidebar clicks do not move focus to the grid, so the user can keep browsing
            // categories.
            holder.itemView.setOnClickListener { showCategory(cat.categoryId, requestGridFocus = false) }
        }
        override fun getItemCount(): Int = categories.size
    }

    /**
     * Snapshot built on the worker and applied as a whole on the main thread.
     */
    private data class KidsCatalogSnapshot(val movies: List<VodStream>, val categories: List<Category>, val totals: Map<String, Int>)
}
