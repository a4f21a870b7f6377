/*
 * Shows a series catalog screen: a sidebar of categories and a paged poster grid, keeping the
 * selected category across recreation. The sidebar is built from the shared DataHolder catalog.
 * Each catalog generation is indexed once into per-category series lists and counts, and Favorites
 * and Continue watching entries are added from local stores. Picking a category calls
 * loadSeriesForCategory, which takes the indexed list or falls back to a repository request;
 * submitSeriesPaged then reveals the list 36 items at a time as the grid controller asks for more.
 * seriesLoadToken and pageGeneration are bumped on each new load and on pause or destroy, so late
 * callbacks are dropped, while a main-thread watcher rebuilds the sidebar whenever the catalog
 * generation changes.
 */
package com.galrebex

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SeriesCategoryActivity : AppCompatActivity() {
    private val repository = UnitVApp.instance.repository
    private lateinit var posterController: CategoryPosterGridController
    lateinit var rvCategories: RecyclerView
    private lateinit var rvSeries: RecyclerView
    private lateinit var tvPath: TextView
    private lateinit var progressBar: ProgressBar
    lateinit var categoriesAdapter: SeriesCategorySidebarAdapter
    /**
     * Index of the selected category in the current sidebar list, or -1 when selectedCategoryId is
     * not in it; setupCategories recomputes it on every rebuild.
     */
    var selectedSidebarPosition = 0
    var selectedCategoryId = ""
    /**
     * Only one adult category id is remembered as unlocked; choosing a different adult category
     * asks for the password again.
     */
    var authorizedAdultCategory: String? = null
    private lateinit var seriesAdapter: SeriesListAdapter
    /**
     * Mutated in place and never reassigned, because SeriesListAdapter holds this same list
     * instance; it is always a prefix of fullSeries.
     */
    private val displaySeries = ArrayList<SeriesStream>()
    /**
     * Complete result for the current category; displaySeries grows toward it page by page.
     */
    private val fullSeries = ArrayList<SeriesStream>()
    private val seriesPageSize = 36
    /**
     * Equals displaySeries.size after each append; scheduleNextPage stops asking once it reaches
     * fullSeries.size.
     */
    private var seriesShownCount = 0
    /**
     * Set while an append is posted, so repeated requests from the grid controller queue at most
     * one append.
     */
    private var pageAppendPending = false
    /**
     * Bumped on every new list, pause and destroy; a posted append that captured an older value
     * does nothing.
     */
    private var pageGeneration = 0
    private var screenPaused = false
    /**
     * Set in onPause when a network load was cut off, and consumed once in onResume to repeat that
     * load.
     */
    private var reloadInterruptedRequest = false
    /**
     * Filled only when the Continue watching category loads, and cleared at the start of every
     * load.
     */
    private val continuePercentBySeriesId = HashMap<Int, Int>()

    /**
     * Credentials read once in onCreate and passed to repository.loadSeries on the network path.
     */
    private var dns = ""
    private var user = ""
    private var pass = ""

    /**
     * The list last returned by buildSidebarCategories; lookups by id for labels, adult checks and
     * selectionCanLoad use it.
     */
    private var sidebarCategories: List<Category> = emptyList()

    // Async load token: callbacks from older requests are discarded
    // so they do not overwrite the category selected afterwards.
    private var seriesLoadToken = 0
    /**
     * Catalog generation that categoryTotals and indexedCategories were built from; -1 until
     * onCreate records the current one.
     */
    private var loadedGeneration = -1L
    /**
     * Series count per category id, filled by buildSidebarCategories and read by the sidebar count
     * labels.
     */
    private var categoryTotals: Map<String, Int> = emptyMap()
    /**
     * Series list per category id, used by loadSeriesForCategory before it falls back to the
     * network.
     */
    private var indexedCategories: Map<String, List<SeriesStream>> = emptyMap()
    private val catalogUiHandler = Handler(Looper.getMainLooper())
    /**
     * Polls DataHolder.catalogGeneration every 2500 ms while resumed, rebuilding the sidebar and
     * reloading the selection when the catalog changed.
     */
    private val catalogUiWatcher = object : Runnable {
        override fun run() {
            // Returns without re-posting itself, so the loop stops until onResume posts it again.
            if (screenPaused || isFinishing || isDestroyed) return
            val activity = this@SeriesCategoryActivity
            // The isInitialized check skips the rebuild when onCreate returned before the grid was
            // set up.
            if (::seriesAdapter.isInitialized && activity.loadedGeneration != DataHolder.catalogGeneration) {
                activity.loadedGeneration = DataHolder.catalogGeneration
                setupCategories(buildSidebarCategories())
                // Reloads only when the selection still exists and is not a locked adult category.
                if (selectionCanLoad()) loadSeriesForCategory(selectedCategoryId, requestGridFocus = false)
            }
            catalogUiHandler.postDelayed(this, 2500L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a failed check onCreate returns before any view is set, so the isInitialized checks
        // in the other lifecycle methods guard against the unset lateinit fields.
        if (!RuntimeLicenseGuard.check(this)) return
        ImmersiveUiHelper.apply(this)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_category)

        com.galrebex.BrandingHelper.applyWallpaper(this, findViewById<ImageView>(R.id.iv_wallpaper_bg))
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        rvCategories = findViewById(R.id.rv_series_categories_list)
        rvSeries = findViewById(R.id.rv_series_list)
        tvPath = findViewById(R.id.tv_series_category_path)
        // The progress bar is created in code and added to the grid's parent, where it is shown
        // only during repository loads.
        progressBar = ProgressBar(this).apply { visibility = View.GONE }
        (rvSeries.parent as ViewGroup).addView(progressBar)

        // Header buttons
        findViewById<View>(R.id.btn_back_series).setOnClickListener { finish() }

        // Search button
        findViewById<View>(R.id.btn_series_search).setOnClickListener {
            startActivity(
                Intent(this, SearchActivity::class.java).putExtra("search_filter", "series")
            )
        }

        findViewById<View>(R.id.btn_messages).setOnClickListener { showGlobalMessage() }
        findViewById<View>(R.id.iv_profile).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.iv_settings).setOnClickListener {
            startActivity(
                Intent(this, SettingsActivity::class.java)
            )
        }

        checkNotifications()

        // Priority: the saved selection, then a non-blank CATEGORY_ID extra, then "0" for all
        // series.
        selectedCategoryId = savedInstanceState?.getString("selected_category")
            ?: intent.getStringExtra("CATEGORY_ID")?.takeIf { it.isNotBlank() } ?: "0"
        // The grid and its controller must exist before any load, because submitSeriesPaged uses
        // posterController and the adapter.
        setupSeriesGrid()
        // buildSidebarCategories may blank selectedCategoryId when the requested id is not in the
        // list, which the checks below depend on.
        setupCategories(buildSidebarCategories())
        // Recording the generation now keeps the watcher and onResume from rebuilding the sidebar
        // right away.
        loadedGeneration = DataHolder.catalogGeneration
        if (selectedCategoryId.isNotBlank()) {
            updatePathForCategory(selectedCategoryId)
        } else {
            tvPath.text = "Séries > Selecione uma categoria"
        }
        val initialCategory = sidebarCategories.firstOrNull { it.categoryId == selectedCategoryId }
        // An adult initial category loads only after the password; cancelling closes the screen,
        // as does a wrong password, since onCancel is given.
        if (initialCategory != null && isAdultCategory(initialCategory)) {
            showPasswordDialog(
                {
                    authorizedAdultCategory = selectedCategoryId
                    loadSeriesForCategory(selectedCategoryId, requestGridFocus = true)
                },
                { finish() })
        } else if (selectedCategoryId.isNotBlank()) {
            loadSeriesForCategory(
                selectedCategoryId,
                requestGridFocus = false
            )
        }

        // With no selection, focus goes to the first sidebar row after layout; otherwise to the
        // grid, but only when the category may load.
        if (selectedCategoryId.isBlank()) {
            rvCategories.post {
                rvCategories.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        } else if (selectionCanLoad()) {
            posterController.focusFirst()
        }
    }

    /**
     * Picks at most one reload: a changed catalog, then an interrupted network load, then a
     * Favorites or Continue selection, whose lists come from local stores and are rebuilt on every
     * return.
     */
    override fun onResume() {
        super.onResume()
        screenPaused = false
        if (::posterController.isInitialized) posterController.onResume()
        // Read and cleared first, so an interrupted load is repeated only once.
        val shouldReloadInterrupted = reloadInterruptedRequest
        reloadInterruptedRequest = false

        if (::seriesAdapter.isInitialized) {
            if (loadedGeneration != DataHolder.catalogGeneration) {
                loadedGeneration = DataHolder.catalogGeneration
                setupCategories(buildSidebarCategories())
                if (selectionCanLoad()) loadSeriesForCategory(selectedCategoryId, requestGridFocus = false)
            } else if (shouldReloadInterrupted && selectionCanLoad()) {
                loadSeriesForCategory(selectedCategoryId, requestGridFocus = false)
            } else if (selectionCanLoad() &&
                (isSpecialFavoritesCategory(selectedCategoryId) || isSpecialContinueCategory(selectedCategoryId))
            ) {
                loadSeriesForCategory(selectedCategoryId, requestGridFocus = false)
            }
        }
        // Removing before posting keeps a single watcher loop, even if onResume runs without a
        // pause in between.
        catalogUiHandler.removeCallbacks(catalogUiWatcher)
        catalogUiHandler.postDelayed(catalogUiWatcher, 1_200L)
    }

    override fun onPause() {
        screenPaused = true
        // A visible progress bar means a repository request is in flight; the token bump below
        // discards its result, so this flag makes onResume repeat the load.
        reloadInterruptedRequest =
            reloadInterruptedRequest || (::progressBar.isInitialized && progressBar.visibility == View.VISIBLE)
        // Invalidates pending load callbacks and posted page appends before the screen goes to the
        // background.
        seriesLoadToken++
        pageGeneration++
        pageAppendPending = false
        // Removes the watcher and any other posts on this handler; onResume restarts the watcher.
        catalogUiHandler.removeCallbacksAndMessages(null)
        if (::posterController.isInitialized) posterController.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("selected_category", selectedCategoryId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Same invalidation as onPause, then releases the grid controller if it was created.
     */
    override fun onDestroy() {
        screenPaused = true
        seriesLoadToken++
        pageGeneration++
        catalogUiHandler.removeCallbacksAndMessages(null)
        if (::posterController.isInitialized) posterController.dispose()
        super.onDestroy()
    }

    /**
     * Second callback maps a grid position to its poster URL (cover first, else the first
     * backdrop), or null once the position is out of range.
     */
    private fun setupSeriesGrid() {
        seriesAdapter = SeriesListAdapter(displaySeries)
        rvSeries.layoutManager = GridLayoutManager(this, resolveSpanCount())
        rvSeries.setHasFixedSize(true)
        rvSeries.setItemViewCacheSize(PosterGridPerformance.itemViewCacheSize(this))
        // Only view type 0 is pooled, which is the single type SeriesListAdapter uses since it
        // does not override getItemViewType.
        rvSeries.recycledViewPool.setMaxRecycledViews(0, PosterGridPerformance.recycledPoolSize(this))
        rvSeries.itemAnimator = null
        rvSeries.adapter = seriesAdapter
        posterController = CategoryPosterGridController(
            rvSeries,
            seriesAdapter,
            { scheduleNextPage() },
            { position ->
                displaySeries.getOrNull(position)?.let { item ->
                    item.cover ?: item.backdropPath?.firstOrNull()
                }
            },
        )
    }

    /**
     * Called by the grid controller when it needs more items; with 100 series and 36 shown it
     * posts one append to reach 72.
     */
    private fun scheduleNextPage() {
        if (pageAppendPending || seriesShownCount >= fullSeries.size) return
        pageAppendPending = true
        val expected = pageGeneration
        rvSeries.post {
            pageAppendPending = false
            // A changed generation means a new list was submitted or the screen paused after
            // posting, so the stale append is dropped.
            if (expected != pageGeneration || screenPaused || isFinishing || isDestroyed) return@post
            appendNextSeriesPage(false)
        }
    }

    private fun resolveSpanCount(): Int {
        return DeviceMemory.posterGridSpan(this)
    }

    /**
     * Indexes the whole catalog in one pass: a series whose membership yields ids 5 and 9 is
     * counted and listed under both. Series with no membership fall back to matching their
     * category name, then the sidebar list is assembled.
     */
    private fun buildSidebarCategories(): List<Category> {
        val totals = HashMap<String, Int>()
        val indexed = HashMap<String, MutableList<SeriesStream>>()
        // Grouped by normalized name because several categories can share one, and a fallback
        // match adds the series to each of them.
        val categoryIdsByName = DataHolder.seriesCategories
            .filterNot { it.categoryId == "0" }
            .groupBy { CategoryNameUtils.normalizeForMatch(it.categoryName) }
        DataHolder.allSeries.forEach { stream ->
            val memberships = CatalogMembership.categories(stream)
            memberships.forEach { id ->
                totals[id] = (totals[id] ?: 0) + 1
                indexed.getOrPut(id) { ArrayList() }.add(stream)
            }
            if (memberships.isEmpty()) {
                val streamCategoryName = stream.categoryName
                if (!streamCategoryName.isNullOrBlank()) {
                    categoryIdsByName[CategoryNameUtils.normalizeForMatch(stream.categoryName)]?.forEach { category ->
                        totals[category.categoryId] = (totals[category.categoryId] ?: 0) + 1
                        indexed.getOrPut(category.categoryId) { ArrayList() }.add(stream)
                    }
                }
            }
        }
        categoryTotals = totals
        indexedCategories = indexed

        val filtered = CategoryPreferencesManager.apply(this, "series", DataHolder.seriesCategories)
        val result = ArrayList<Category>()
        result.add(Category("0", "Todos"))
        result.addAll(filtered.filterNot { it.categoryId == "0" })
        result.add(specialFavoriteCategory())
        result.add(specialContinueCategory())
        // A selection no longer in the list is blanked, which stops loads and sends focus to the
        // sidebar.
        if (selectedCategoryId.isNotBlank() && result.none { it.categoryId == selectedCategoryId }) {
            selectedCategoryId = ""
        }
        sidebarCategories = result
        return result
    }

    /**
     * Builds a new adapter on each call, so a catalog rebuild also refreshes every row's count.
     */
    private fun setupCategories(catList: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.setHasFixedSize(true)
        // Gives -1 when the id is blank or missing; the scroll below clamps it to 0.
        selectedSidebarPosition = catList.indexOfFirst { it.categoryId == selectedCategoryId }

        categoriesAdapter = SeriesCategorySidebarAdapter(catList) { cat, pos ->
            fun apply() {
                selectedCategoryId = cat.categoryId
                selectedSidebarPosition = pos
                categoriesAdapter.setSelectedPosition(pos)
                updatePathForCategory(selectedCategoryId)
                rvCategories.scrollToPosition(pos)
                loadSeriesForCategory(selectedCategoryId, requestGridFocus = true)
            }
            // On a wrong password the screen finishes, because no onCancel is passed; Cancel or
            // back only closes the dialog and keeps the old selection.
            if (isAdultCategory(cat)) {
                showPasswordDialog({
                    authorizedAdultCategory = cat.categoryId
                    apply()
                })
            } else apply()
        }
        rvCategories.adapter = categoriesAdapter
        // Posted so the scroll runs after the new adapter has been laid out.
        rvCategories.post {
            rvCategories.scrollToPosition(
                selectedSidebarPosition.coerceAtLeast(0)
            )
        }
    }

    fun updatePathForCategory(categoryId: String) {
        val categoryLabel = when {
            isSpecialFavoritesCategory(categoryId) -> "Favoritos"
            isSpecialContinueCategory(categoryId) -> "Continuar assistindo"
            else -> {
                val category = sidebarCategories.firstOrNull { it.categoryId == categoryId }
                CategoryNameUtils.displayCategoryLabel(category?.categoryName ?: "Todos")
            }
        }
        tvPath.text = "Séries > $categoryLabel"
    }

    /**
     * Checks the sources in order: Favorites, Continue watching, the local index, and finally the
     * repository.
     */
    fun loadSeriesForCategory(categoryId: String, requestGridFocus: Boolean) {
        if (screenPaused || isFinishing || isDestroyed) return
        // Each call takes a new token, so only the latest request's network result is applied.
        val token = ++seriesLoadToken
        continuePercentBySeriesId.clear()

        if (isSpecialFavoritesCategory(categoryId)) {
            progressBar.visibility = View.GONE
            // Favorites resolve against the current catalog, so ids no longer in it are dropped
            // and duplicates removed.
            val byId = DataHolder.allSeries.associateBy { it.seriesId }
            val items = HistoryManager.getFavorites(this)
                .filter { it.type == ContentType.SERIES }
                .mapNotNull { byId[it.id] }
                .distinctBy { it.seriesId }
            submitSeriesPaged(items, requestGridFocus)
            return
        }

        if (isSpecialContinueCategory(categoryId)) {
            progressBar.visibility = View.GONE
            val items = ContinueWatchingStore.getSeriesItems(this)
            items.forEach { continuePercentBySeriesId[it.series.seriesId] = it.progressPercent }
            submitSeriesPaged(items.map { it.series }, requestGridFocus)
            return
        }

        // The counters already use the same membership rule as the listing.
        val fastItems = if (categoryId == "0") DataHolder.allSeries
        else indexedCategories[categoryId] ?: emptyList()
        // An empty local list falls through to a server request, so a category with no local
        // matches is still asked for.
        if (fastItems.isNotEmpty()) {
            progressBar.visibility = View.GONE
            submitSeriesPaged(fastItems, requestGridFocus)
            return
        }

        progressBar.visibility = View.VISIBLE
        repository.loadSeries(dns, user, pass, categoryId) { list ->
            runOnUiThread {
                // Discards the result if the user changed category or left the screen while it downloaded.
                if (token != seriesLoadToken || screenPaused || isFinishing || isDestroyed) return@runOnUiThread
                // Also hidden on early returns elsewhere, but only this callback clears it after a
                // network load.
                progressBar.visibility = View.GONE
                submitSeriesPaged(list, requestGridFocus)
            }
        }
    }

    /**
     * Replaces the grid contents and shows the first page; the generation bump cancels appends
     * posted for the previous list.
     */
    private fun submitSeriesPaged(list: List<SeriesStream>, requestGridFocus: Boolean) {
        pageGeneration++
        pageAppendPending = false
        fullSeries.clear()
        fullSeries.addAll(list)
        displaySeries.clear()
        seriesShownCount = 0
        // Resets the controller's state before the first page of the new list is bound.
        posterController.reset()
        // initialReset forces notifyDataSetChanged even when the new list is empty, so the old
        // posters are cleared.
        appendNextSeriesPage(initialReset = true)
        rvSeries.scrollToPosition(0)
        if (requestGridFocus) posterController.focusFirst()
    }

    /**
     * Adds up to 36 items: with 100 series, pages cover 0–36, 36–72 and 72–100, and a fourth call
     * returns early.
     */
    private fun appendNextSeriesPage(initialReset: Boolean = false) {
        if (!initialReset && seriesShownCount >= fullSeries.size) return
        val start = displaySeries.size
        val end = (start + seriesPageSize).coerceAtMost(fullSeries.size)
        if (end > start) displaySeries.addAll(fullSeries.subList(start, end))
        seriesShownCount = end
        // A full refresh after a reset; otherwise only the inserted range is announced, which
        // keeps focus and scroll in place.
        if (initialReset) seriesAdapter.notifyDataSetChanged()
        else if (end > start) seriesAdapter.notifyItemRangeInserted(start, end - start)
    }

    /**
     * True only for a non-blank id present in the sidebar, and for an adult category only when it
     * is the unlocked one.
     */
    private fun selectionCanLoad(): Boolean {
        if (selectedCategoryId.isBlank()) return false
        val category = sidebarCategories.firstOrNull { it.categoryId == selectedCategoryId } ?: return false
        return !isAdultCategory(category) || authorizedAdultCategory == category.categoryId
    }

    // Categories with XXX/Adultos in the name are treated as adult (except the special ones).
    private fun isAdultCategory(category: Category): Boolean =
        !isSpecialFavoritesCategory(category.categoryId) && !isSpecialContinueCategory(category.categoryId) && CategoryNameUtils.categoryContainsAnyKeyword(category.categoryName, listOf("XXX", "Adultos"))

    /**
     * Compares the typed text with the ADULT_PASS preference; a mismatch shows a toast and then
     * runs onCancel, or finishes the screen when none was given.
     */
    private fun showPasswordDialog(onSuccess: () -> Unit, onCancel: (() -> Unit)? = null) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Área Restrita")
        builder.setMessage("Digite a senha:")
        // Numeric keyboard with masked digits.
        val input = EditText(this).apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        builder.setView(input)
        builder.setPositiveButton("OK") { _, _ ->
            if (input.text.toString() == this@SeriesCategoryActivity.getSharedPreferences("APP_PREFS", MODE_PRIVATE).getString("ADULT_PASS", "0000")) onSuccess()
            else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                onCancel?.invoke() ?: finish()
            }
        }
        // Cancel and dismissing the dialog run onCancel only, doing nothing when it is null.
        builder.setNegativeButton("Cancelar") { _, _ -> onCancel?.invoke() }
        builder.setOnCancelListener { onCancel?.invoke() }
        builder.show()
    }

    /**
     * The badge shows when the global notice is active or the plain message is non-blank.
     */
    private fun checkNotifications() {
        val hasMessage = DataHolder.globalNotice?.isActive == true ||
            !DataHolder.globalMessage.isNullOrBlank()
        findViewById<View>(R.id.notification_badge).visibility =
            if (hasMessage) View.VISIBLE else View.GONE
    }

    /**
     * An active notice takes precedence over the plain message; each path hides the badge once
     * handled.
     */
    private fun showGlobalMessage() {
        val notice = DataHolder.globalNotice
        if (notice != null && notice.isActive) {
            com.galrebex.GlobalNoticeHelper.showIfActive(this, forceShow = true)
            findViewById<View>(R.id.notification_badge).visibility = View.GONE
            return
        }
        val msg = DataHolder.globalMessage
        if (msg.isNullOrBlank()) {
            Toast.makeText(this, "Nenhuma mensagem nova", Toast.LENGTH_SHORT).show()
            findViewById<View>(R.id.notification_badge).visibility = View.GONE
            return
        }

        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = msg.trim()

        dialogView.findViewById<Button>(R.id.btn_dialog_close).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        findViewById<View>(R.id.notification_badge).visibility = View.GONE
    }

    /**
     * Special ids count from their local stores. Other ids use the indexed totals, and when an id
     * has no entry the whole catalog is scanned with CatalogMembership.matches by id and name.
     */
    private fun resolveCategoryTotalText(category: Category): String {
        val totalItems = when {
            category.categoryId == "0" -> DataHolder.allSeries.size
            isSpecialFavoritesCategory(category.categoryId) ->
                HistoryManager.getFavorites(this).count { it.type == ContentType.SERIES }
            isSpecialContinueCategory(category.categoryId) ->
                ContinueWatchingStore.getSeriesItems(this).size
            else -> categoryTotals[category.categoryId] ?: DataHolder.allSeries.count { stream ->
                CatalogMembership.matches(
                    stream,
                    category.categoryId,
                    category.categoryName,
                )
            }
        }
        return totalItems.coerceAtLeast(0).toString()
    }

    /**
     * Full-screen profile dialog showing the stored user and device MAC; logout starts the login
     * screen in a new, cleared task.
     */
    private fun showProfileDialog() {
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.layout_profile_dialog, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView).create()
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        
        dialogView.findViewById<TextView>(R.id.tv_profile_user).text = prefs.getString("USER", "") ?: ""
        dialogView.findViewById<TextView>(R.id.tv_profile_mac).text = MainActivity.getMacAddress(this)
        
        com.galrebex.ProfileModalBinder.bind(this, dialogView, dialog)
        
        dialogView.findViewById<Button>(R.id.btn_logout).setOnClickListener { dialog.dismiss(); startActivity(Intent(this, LoginActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }); finish() }
        dialogView.findViewById<Button>(R.id.btn_close_profile).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Reapplies immersive mode whenever the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }

    // =========================================================================
    // ADAPTERS
    // =========================================================================
    inner class SeriesCategorySidebarAdapter(
        private val list: List<Category>,
        private val onClick: (Category, Int) -> Unit
    ) : RecyclerView.Adapter<SeriesCategorySidebarAdapter.VH>() {
        /**
         * Copied from the activity when the adapter is built, after setupCategories has set the
         * field.
         */
        private var selectedPosition = this@SeriesCategoryActivity.selectedSidebarPosition

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v.findViewById(R.id.tv_sidebar_category)
            val count: TextView = v.findViewById(R.id.tv_sidebar_category_count)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_sidebar_category, parent, false)
        )

        /**
         * Row text is highlighted when focused or selected, while the row view itself marks only
         * the selected position.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]; holder.tv.text = if (item.categoryId == "0") "Todos" else CategoryNameUtils.displayCategoryLabel(item.categoryName)
            holder.count.text = resolveCategoryTotalText(item)
            holder.tv.isSelected = holder.itemView.hasFocus() || position == selectedPosition
            holder.itemView.isSelected = position == selectedPosition
            holder.tv.setTextColor(this@SeriesCategoryActivity.getColor(if (position == selectedPosition) R.color.white else R.color.text_secondary))
            // The clicked position is captured at bind time and passed on to become the new
            // selection.
            holder.itemView.setOnClickListener { onClick(item, position) }
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus || position == selectedPosition
                holder.tv.setTextColor(this@SeriesCategoryActivity.getColor(if (hasFocus || position == selectedPosition) R.color.white else R.color.text_secondary))
            }
        }

        /**
         * Rebinds both the old and the new row so their colors update; -1 positions are skipped.
         */
        fun setSelectedPosition(position: Int) {
            val old = selectedPosition; selectedPosition = position; if (old >= 0) notifyItemChanged(old); if (position >= 0) notifyItemChanged(position)
        }

        override fun getItemCount(): Int = list.size
    }

    /**
     * Binds displaySeries, so its item count follows the pages appended by appendNextSeriesPage.
     */
    inner class SeriesListAdapter(private val list: List<SeriesStream>) :
        RecyclerView.Adapter<SeriesListAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false)
        )
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]; holder.tv.text = item.name
            // Cancels any running animation and resets the scale, so a recycled view starts at
            // normal size.
            holder.itemView.animate().cancel()
            holder.itemView.scaleX = 1f
            holder.itemView.scaleY = 1f
            holder.tv.isSelected = holder.itemView.hasFocus()
            posterController.bindPoster(
                holder.iv,
                item.name,
                "tv",
                item.cover ?: item.backdropPath?.firstOrNull(),
            )

            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus
                if (hasFocus) {
                    // bindingAdapterPosition gives the current position, not the one from bind
                    // time.
                    posterController.onCardFocused(holder.bindingAdapterPosition)
                }
            }
            holder.itemView.setOnKeyListener { view, _, event ->
                posterController.onCardKey(view, event)
            }
            // Opens the details screen with the id, name, cover, first backdrop and the series'
            // own category id.
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@SeriesCategoryActivity, SeriesDetailsActivity::class.java).apply {
                    putExtra(
                        "SERIES_ID",
                        item.seriesId
                    )
                    putExtra("SERIES_NAME", item.name)
                    putExtra("SERIES_COVER", item.cover)
                    putExtra("BACKDROP_XUI", item.backdropPath?.firstOrNull())
                    putExtra("CATEGORY_ID", item.categoryId)
                })
            }
        }
        /**
         * A POSTER_PAYLOAD update rebinds only the image; other payloads fall back to a full bind.
         */
        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains(CategoryPosterGridController.POSTER_PAYLOAD)) {
                val item = list[position]
                posterController.bindPoster(
                    holder.iv,
                    item.name,
                    "tv",
                    item.cover ?: item.backdropPath?.firstOrNull(),
                )
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        }

        override fun getItemCount(): Int = list.size
        /**
         * Releases the poster image before the holder is reused.
         */
        override fun onViewRecycled(holder: VH) {
            posterController.clearPoster(holder.iv)
            super.onViewRecycled(holder)
        }
    }
}
