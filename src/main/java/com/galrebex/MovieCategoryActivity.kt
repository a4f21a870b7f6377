/*
 * Shows a movie browser with a category sidebar and a paged poster grid. The sidebar is rebuilt
 * from DataHolder.allMovies and DataHolder.vodCategories, and the same pass fills a per-category
 * index and totals. Picking an entry resolves its movie list from favorites, continue-watching,
 * that index or a repository call, then hands it to submitMoviesPaged, which exposes it 36 items
 * at a time as the poster controller asks for more. Categories whose names match the adult
 * keywords need a password before they load. Pausing bumps moviesLoadToken and pageGeneration so
 * late callbacks are dropped, and a watcher rebuilds the screen when DataHolder.catalogGeneration
 * changes.
 */
package com.galrebex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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

class MovieCategoryActivity : AppCompatActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvMovies: RecyclerView
    private lateinit var tvPath: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * The grid adapter holds this list by reference. It is always a prefix of fullMovies that
     * grows one page at a time, so every change must be followed by a notify call.
     */
    private val displayMovies = ArrayList<VodStream>()
    /**
     * Holds the complete list for the current selection. Only submitMoviesPaged replaces it.
     */
    private val fullMovies = ArrayList<VodStream>()
    private val moviesPageSize = 36
    /**
     * After each append this equals displayMovies.size. scheduleNextPage compares it with
     * fullMovies.size to decide whether more pages remain.
     */
    private var moviesShownCount = 0

    private lateinit var categoriesAdapter: MovieCategorySidebarAdapter
    private lateinit var moviesAdapter: MovieListAdapter
    private lateinit var posterController: CategoryPosterGridController

    private var selectedCategoryId = ""
    private var selectedSidebarPosition = 0
    /**
     * Id of the single adult category unlocked by password. Unlocking another replaces it, and
     * selectionCanLoad refuses any adult category that does not match it.
     */
    private var authorizedAdultCategory: String? = null

    /**
     * Incremented on every load, pause and destroy. A repository callback compares the value it
     * captured, so only the newest request can touch the grid.
     */
    private var moviesLoadToken = 0
    /**
     * Bumped when the list is replaced or the screen pauses. A posted page append that carries an
     * older value does nothing.
     */
    private var pageGeneration = 0
    /**
     * Keeps at most one page append queued on rvMovies at a time.
     */
    private var pageAppendPending = false
    private var screenPaused = false
    /**
     * Set in onPause when a network load was still running. onResume then reloads, because the
     * token bump made that load's result be ignored.
     */
    private var reloadInterruptedRequest = false
    /**
     * Catalog generation the sidebar was built from. It starts at -1L and onCreate records the
     * current value after the first build.
     */
    private var loadedGeneration = -1L
    private val catalogUiHandler = Handler(Looper.getMainLooper())

    /**
     * Polls while the screen is visible. It reposts itself every 2500 ms, and it stops once paused
     * because the early return skips the repost and onPause removes it.
     */
    private val catalogUiWatcher = object : Runnable {
        override fun run() {
            if (screenPaused || isFinishing || isDestroyed) return

            // The isInitialized guard covers the case where onCreate returned at the license check
            // before the grid was set up.
            if (::moviesAdapter.isInitialized && loadedGeneration != DataHolder.catalogGeneration) {
                loadedGeneration = DataHolder.catalogGeneration
                setupCategories(buildSidebarCategories())
                if (selectionCanLoad()) loadMoviesForCategory(selectedCategoryId, false)
            }

            catalogUiHandler.postDelayed(this, 2500L)
        }
    }
    /**
     * Filled by buildSidebarCategories. A movie listed under several categories is counted and
     * indexed under each of them.
     */
    private var categoryTotals: Map<String, Int> = emptyMap()
    private var indexedCategories: Map<String, List<VodStream>> = emptyMap()
    private val continuePercentByMovieId = HashMap<Int, Int>()
    private val repository = UnitVApp.instance.repository
    private var dns = ""
    private var user = ""
    private var pass = ""
    private var sidebarCategories: List<Category> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On failure nothing below runs, so no views or adapters exist. The lifecycle methods
        // guard their lateinit fields with isInitialized for this reason.
        if (!RuntimeLicenseGuard.check(this)) return
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_category)
        BrandingHelper.applyWallpaper(this, findViewById(R.id.iv_wallpaper_bg))

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        rvCategories = findViewById(R.id.rv_movie_categories)
        rvMovies = findViewById(R.id.rv_movie_list)
        tvPath = findViewById(R.id.tv_movie_category_path)
        // The spinner is created in code, is 48 dp square, and is added to rvMovies' parent rather
        // than to the layout file.
        progressBar = ProgressBar(this).apply {
            visibility = View.GONE
            val sizePx = (48 * resources.displayMetrics.density).toInt()
            layoutParams = ViewGroup.LayoutParams(sizePx, sizePx)
        }

        (rvMovies.parent as ViewGroup).addView(progressBar)
        (progressBar.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin =
            (24 * resources.displayMetrics.density).toInt()
        // Positioning is posted so it runs after layout, when widths are known. It centres the
        // spinner over the grid 24 dp below its top: with left 200, width 800 and spinner width
        // 96, x = 200 + 400 - 48 = 552.
        if (progressBar.parent is ViewGroup) {
            (progressBar.parent as ViewGroup).post {
                progressBar.x = rvMovies.left + rvMovies.width / 2f - progressBar.width / 2f
                progressBar.y = rvMovies.top + (24 * resources.displayMetrics.density)
            }
        }

        findViewById<View>(R.id.btn_back_movies).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java).putExtra("search_filter", "movie"))
        }
        findViewById<View>(R.id.btn_messages).setOnClickListener { showGlobalMessage() }
        findViewById<View>(R.id.iv_profile).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.iv_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        checkNotifications()
        // Precedence is the saved instance state, then a non-blank intent extra, else "0", the
        // all-movies entry.
        selectedCategoryId = savedInstanceState?.getString("selected_category")
            ?: intent.getStringExtra("CATEGORY_ID")?.takeIf { it.isNotBlank() }
            ?: "0"

        setupMoviesGrid()
        // buildSidebarCategories can blank selectedCategoryId if the id is not in the new list,
        // which is why the blank check follows it.
        setupCategories(buildSidebarCategories())
        loadedGeneration = DataHolder.catalogGeneration
        if (selectedCategoryId.isBlank()) {
            tvPath.text = "Filmes > Selecione uma categoria"
        } else {
            updatePathForCategory(selectedCategoryId)
        }

        // A restored adult selection asks for the password first. Cancelling finishes the screen,
        // since nothing else has been loaded.
        val restored = sidebarCategories.firstOrNull { it.categoryId == selectedCategoryId }
        if (restored != null && isAdultCategory(restored)) {
            showPasswordDialog(
                {
                    authorizedAdultCategory = selectedCategoryId
                    loadMoviesForCategory(selectedCategoryId, requestGridFocus = true)
                },
                { finish() }
            )
        } else if (selectedCategoryId.isNotBlank()) {
            loadMoviesForCategory(selectedCategoryId, requestGridFocus = false)
        }

        // With no selection, the first sidebar row takes focus after layout. Otherwise the grid
        // takes focus only when the selection is allowed to load.
        if (selectedCategoryId.isBlank()) {
            rvCategories.post {
                rvCategories.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        } else if (selectionCanLoad()) {
            posterController.focusFirst()
        }
    }

    override fun onResume() {
        super.onResume()
        screenPaused = false
        if (::posterController.isInitialized) posterController.onResume()

        // The flag is read and cleared before the branches below, so a reload happens at most once
        // per interruption.
        val shouldReloadAfterPause = reloadInterruptedRequest
        reloadInterruptedRequest = false

        if (::moviesAdapter.isInitialized) {
            // In order of priority: a changed catalog rebuilds the sidebar and reloads; an
            // interrupted load is retried; favorites and continue-watching are always reloaded,
            // because they are read from their stores rather than from the index.
            if (loadedGeneration != DataHolder.catalogGeneration) {
                loadedGeneration = DataHolder.catalogGeneration
                setupCategories(buildSidebarCategories())
                if (selectionCanLoad()) loadMoviesForCategory(selectedCategoryId, false)
            } else if (shouldReloadAfterPause && selectionCanLoad()) {
                loadMoviesForCategory(selectedCategoryId, false)
            } else if (selectionCanLoad() &&
                (isSpecialFavoritesCategory(selectedCategoryId) ||
                    isSpecialContinueCategory(selectedCategoryId))
            ) {
                loadMoviesForCategory(selectedCategoryId, false)
            }
        }

        // Removing before posting keeps a single watcher queued. The first check runs 1200 ms
        // after resume.
        catalogUiHandler.removeCallbacks(catalogUiWatcher)
        catalogUiHandler.postDelayed(catalogUiWatcher, 1200L)
    }
    override fun onPause() {
        screenPaused = true
        // A visible spinner means a repository request is in flight. The token bump below will
        // discard its result, so the request is marked for reload.
        reloadInterruptedRequest = reloadInterruptedRequest || (::progressBar.isInitialized && progressBar.visibility == View.VISIBLE)

        // Cancels sync/paging/callbacks that could still touch the UI.
        moviesLoadToken++
        pageGeneration++
        pageAppendPending = false
        // Clears the watcher and anything else posted to this handler.
        catalogUiHandler.removeCallbacksAndMessages(null)
        if (::posterController.isInitialized) posterController.onPause()

        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so that onCreate can restore the selection from the bundle.
        outState.putString("selected_category", selectedCategoryId)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        screenPaused = true
        // The counters are bumped again so that anything still queued is ignored. After that, the
        // controller is disposed.
        moviesLoadToken++
        pageGeneration++
        catalogUiHandler.removeCallbacksAndMessages(null)
        if (::posterController.isInitialized) posterController.dispose()
        super.onDestroy()
    }

    /**
     * The controller receives scheduleNextPage as its request for more items. It also receives a
     * lookup that returns the poster URL for a grid index, preferring streamIcon and falling back
     * to the first backdrop, or null past the end.
     */
    private fun setupMoviesGrid() {
        val adapter = MovieListAdapter(displayMovies)
        moviesAdapter = adapter
        rvMovies.layoutManager = GridLayoutManager(this, resolveSpanCount())
        rvMovies.setHasFixedSize(true)
        rvMovies.setItemViewCacheSize(PosterGridPerformance.itemViewCacheSize(this))
        // View type 0 is the only type this adapter produces, since getItemViewType is not
        // overridden.
        rvMovies.recycledViewPool.setMaxRecycledViews(0, PosterGridPerformance.recycledPoolSize(this))
        rvMovies.itemAnimator = null
        rvMovies.adapter = adapter

        posterController = CategoryPosterGridController(
            rvMovies,
            adapter,
            { scheduleNextPage() },
            { index ->
                displayMovies.getOrNull(index)?.let { it.streamIcon ?: it.backdropPath?.firstOrNull() }
            }
        )
    }

    /**
     * Returns if an append is already queued or every movie is shown. The append runs on a later
     * main-loop turn through rvMovies.post, and it is dropped if the list was replaced or the
     * screen paused in the meantime.
     */
    private fun scheduleNextPage() {
        if (pageAppendPending || moviesShownCount >= fullMovies.size) return
        pageAppendPending = true
        val generation = pageGeneration
        rvMovies.post {
            if (generation != pageGeneration || screenPaused || isFinishing || isDestroyed) {
                pageAppendPending = false
                return@post
            }
            pageAppendPending = false
            appendNextMoviesPage()
        }
    }

    private fun resolveSpanCount(): Int = DeviceMemory.posterGridSpan(this)

    private fun buildSidebarCategories(): List<Category> {
        val totals = HashMap<String, Int>()
        val indexed = HashMap<String, MutableList<VodStream>>()

        DataHolder.allMovies.forEach { movie ->
            CatalogMembership.categories(movie).forEach { categoryId ->
                totals[categoryId] = (totals[categoryId] ?: 0) + 1
                indexed.getOrPut(categoryId) { ArrayList() }.add(movie)
            }
        }
        categoryTotals = totals
        indexedCategories = indexed

        val filtered = CategoryPreferencesManager.apply(this, "movies", DataHolder.vodCategories)
        return buildList {
            add(Category("0", "Todos"))
            addAll(filtered.filterNot { it.categoryId == "0" })
            add(specialFavoriteCategory())
            add(specialContinueCategory())
        }.also {
            // For example, if a selected "42" is hidden by preferences, the selection becomes
            // blank, and selectionCanLoad then returns false.
            if (selectedCategoryId.isNotBlank() && it.none { item -> item.categoryId == selectedCategoryId }) {
                selectedCategoryId = ""
            }
            sidebarCategories = it
        }
    }

    /**
     * Each call replaces the adapter. The adapter copies selectedSidebarPosition when it is built,
     * so the position (-1 when the id is absent) must be computed first.
     */
    private fun setupCategories(list: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.setHasFixedSize(true)
        selectedSidebarPosition = list.indexOfFirst { it.categoryId == selectedCategoryId }
        categoriesAdapter = MovieCategorySidebarAdapter(list) { category, position ->
            val applySelection = {
                selectedCategoryId = category.categoryId
                selectedSidebarPosition = position
                categoriesAdapter.setSelectedPosition(position)
                updatePathForCategory(selectedCategoryId)
                rvCategories.scrollToPosition(position)
                loadMoviesForCategory(selectedCategoryId, requestGridFocus = true)
            }
            // Adult entries apply only after the correct password. Cancel keeps the previous
            // selection, but a wrong password finishes the screen, because no onCancel is passed.
            if (isAdultCategory(category)) {
                showPasswordDialog({ authorizedAdultCategory = category.categoryId; applySelection() })
            } else {
                applySelection()
            }
        }
        rvCategories.adapter = categoriesAdapter

        rvCategories.post {
            // coerceAtLeast turns the -1 of an absent selection into the top row.
            rvCategories.scrollToPosition(selectedSidebarPosition.coerceAtLeast(0))
        }
    }

    private fun updatePathForCategory(categoryId: String) {
        val label = when {
            isSpecialFavoritesCategory(categoryId) -> "Favoritos"
            isSpecialContinueCategory(categoryId) -> "Continuar assistindo"
            else -> CategoryNameUtils.displayCategoryLabel(
                sidebarCategories.firstOrNull { it.categoryId == categoryId }?.categoryName ?: "Todos"
            )
        }
        tvPath.text = "Filmes > $label"
    }

    /**
     * Resolves the list in order: favorites, continue-watching, the local index ("0" means all
     * movies), then the network. The token is bumped first, so an older network callback is voided
     * even when this call resolves locally.
     */
    private fun loadMoviesForCategory(categoryId: String, requestGridFocus: Boolean) {
        if (screenPaused || isFinishing || isDestroyed) return
        moviesLoadToken++
        continuePercentByMovieId.clear()

        if (isSpecialFavoritesCategory(categoryId)) {
            progressBar.visibility = View.GONE
            // Favorites are matched by stream id against the current catalog. Entries no longer in
            // it are dropped, and duplicates keep their first occurrence.
            val byId = DataHolder.allMovies.associateBy { it.streamId }
            val favorites = HistoryManager.getFavorites(this)
                .asSequence()
                .filter { it.type == ContentType.VOD }
                .mapNotNull { byId[it.id] }
                .distinctBy { it.streamId }
                .toList()
            submitMoviesPaged(favorites, requestGridFocus)
            return
        }

        if (isSpecialContinueCategory(categoryId)) {
            progressBar.visibility = View.GONE
            val items = ContinueWatchingStore.getMovieItems(this)
            items.forEach { continuePercentByMovieId[it.movie.streamId] = it.progressPercent }
            submitMoviesPaged(items.map { it.movie }, requestGridFocus)
            return
        }

        // An empty index entry, such as a category with no indexed movies, falls through to a
        // repository request.
        val cached = if (categoryId == "0") DataHolder.allMovies else indexedCategories[categoryId].orEmpty()
        if (cached.isNotEmpty()) {
            progressBar.visibility = View.GONE
            submitMoviesPaged(cached, requestGridFocus)
            return
        }

        val token = moviesLoadToken
        progressBar.visibility = View.VISIBLE
        repository.loadVodStreams(dns, user, pass, categoryId) { list ->
            runOnUiThread {
                // The result is dropped if another load started or the screen paused. In the pause
                // case onResume retries through reloadInterruptedRequest.
                if (token != moviesLoadToken || screenPaused || isFinishing || isDestroyed) return@runOnUiThread
                progressBar.visibility = View.GONE
                submitMoviesPaged(list, requestGridFocus)
            }
        }
    }

    /**
     * Replaces the whole list. Bumping pageGeneration voids any queued append, and the first page
     * is shown with a full dataset change, scrolled to the top.
     */
    private fun submitMoviesPaged(list: List<VodStream>, requestGridFocus: Boolean) {
        pageGeneration++
        pageAppendPending = false
        fullMovies.clear(); fullMovies.addAll(list)
        displayMovies.clear(); moviesShownCount = 0
        posterController.reset()
        appendNextMoviesPage(reset = true)
        rvMovies.scrollToPosition(0)
        if (requestGridFocus) posterController.focusFirst()
    }

    /**
     * Copies the next window of fullMovies. With 100 movies and 72 shown, start is 72 and end is
     * min(108, 100) = 100, so 28 rows are inserted. On reset with an empty list, end is 0 but the
     * full notify still clears the grid.
     */
    private fun appendNextMoviesPage(reset: Boolean = false) {
        if (!reset && moviesShownCount >= fullMovies.size) return
        val start = displayMovies.size
        val end = (start + moviesPageSize).coerceAtMost(fullMovies.size)
        if (end > start) displayMovies.addAll(fullMovies.subList(start, end))
        moviesShownCount = end
        if (reset) moviesAdapter.notifyDataSetChanged() else if (end > start) moviesAdapter.notifyItemRangeInserted(start, end - start)
    }

    /**
     * Returns false for blank or unknown ids and for any adult category that is not the unlocked
     * one.
     */
    private fun selectionCanLoad(): Boolean {
        if (selectedCategoryId.isBlank()) return false
        val category = sidebarCategories.firstOrNull { it.categoryId == selectedCategoryId } ?: return false
        return !isAdultCategory(category) || authorizedAdultCategory == category.categoryId
    }

    /**
     * The special favorites and continue entries never count as adult, whatever their names.
     */
    private fun isAdultCategory(category: Category): Boolean =
        !isSpecialFavoritesCategory(category.categoryId) &&
            !isSpecialContinueCategory(category.categoryId) &&
            CategoryNameUtils.categoryContainsAnyKeyword(category.categoryName, listOf("XXX", "Adultos"))

    /**
     * Compares the typed digits with ADULT_PASS from APP_PREFS, or the built-in default when none
     * is stored. A wrong entry shows a toast and then runs onCancel, or finishes the screen when
     * there is none. The cancel button and dismissing the dialog run onCancel only.
     */
    private fun showPasswordDialog(onSuccess: () -> Unit, onCancel: (() -> Unit)? = null) {
        val b = AlertDialog.Builder(this)
        b.setTitle("\u00c1rea Restrita"); b.setMessage("Digite a senha:")
        val input = EditText(this); input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        b.setView(input)
        b.setPositiveButton("OK") { _, _ ->
            val savedPass = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("ADULT_PASS", "0000")
            if (input.text.toString() == savedPass) onSuccess() else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                onCancel?.invoke() ?: finish()
            }
        }
        b.setNegativeButton("Cancelar") { _, _ -> onCancel?.invoke() }
        b.setOnCancelListener { onCancel?.invoke() }
        b.show()
    }

    /**
     * The badge shows when a global notice is active or a non-blank legacy message exists.
     */
    private fun checkNotifications() {
        val hasActiveGlobalNotice = DataHolder.globalNotice?.isActive == true
        val hasLegacyMessage = !DataHolder.globalMessage.isNullOrBlank()
        findViewById<View>(R.id.notification_badge).visibility = if (hasActiveGlobalNotice || hasLegacyMessage) View.VISIBLE else View.GONE
    }

    /**
     * An active global notice takes priority, and the legacy message is shown only without one.
     * Every path hides the badge.
     */
    private fun showGlobalMessage() {
        val globalNotice = DataHolder.globalNotice
        if (globalNotice?.isActive == true) {
            GlobalNoticeHelper.showIfActive(this, true)
            findViewById<View>(R.id.notification_badge).visibility = View.GONE
            return
        }

        val legacyMessage = DataHolder.globalMessage
        if (legacyMessage.isNullOrBlank()) {
            Toast.makeText(this, "Nenhuma mensagem nova", Toast.LENGTH_SHORT).show()
            findViewById<View>(R.id.notification_badge).visibility = View.GONE
            return
        }

        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).setView(dialogView).create()
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = legacyMessage.trim()
        dialogView.findViewById<Button>(R.id.btn_dialog_close).setOnClickListener { dialog.dismiss() }
        dialog.show()
        findViewById<View>(R.id.notification_badge).visibility = View.GONE
    }

    /**
     * The favorites total counts every VOD favorite in history, while the favorites view shows
     * only those found in the catalog.
     */
    private fun resolveCategoryTotalText(category: Category): String {
        val total = when {
            category.categoryId == "0" -> DataHolder.allMovies.size
            isSpecialFavoritesCategory(category.categoryId) -> HistoryManager.getFavorites(this).count { it.type == ContentType.VOD }
            isSpecialContinueCategory(category.categoryId) -> ContinueWatchingStore.getMovieItems(this).size
            else -> categoryTotals[category.categoryId] ?: 0
        }
        return total.coerceAtLeast(0).toString()
    }

    private fun showProfileDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_profile_dialog, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).setView(view).create()
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        view.findViewById<TextView>(R.id.tv_profile_user).text = prefs.getString("USER", "") ?: ""
        view.findViewById<TextView>(R.id.tv_profile_mac).text = MainActivity.getMacAddress(this)
        ProfileModalBinder.bind(this, view, dialog)
        // Logout starts the login screen in a new task, clearing this one, and then finishes.
        view.findViewById<Button>(R.id.btn_logout).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, LoginActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
            finish()
        }
        view.findViewById<Button>(R.id.btn_close_profile).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is reapplied each time the window regains focus.
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }

    /**
     * selectedPosition starts from the activity's selectedSidebarPosition and afterwards changes
     * only through setSelectedPosition. A row's text is highlighted while it is focused or
     * selected.
     */
    inner class MovieCategorySidebarAdapter(
        private val list: List<Category>,
        private val onClick: (Category, Int) -> Unit
    ) : RecyclerView.Adapter<MovieCategorySidebarAdapter.VH>() {
        private var selectedPosition = selectedSidebarPosition
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v.findViewById(R.id.tv_sidebar_category)
            val count: TextView = v.findViewById(R.id.tv_sidebar_category_count)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_sidebar_category, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = if (item.categoryId == "0") "Todos" else CategoryNameUtils.displayCategoryLabel(item.categoryName)
            holder.count.text = resolveCategoryTotalText(item)
            holder.tv.isSelected = holder.itemView.hasFocus() || position == selectedPosition
            holder.itemView.isSelected = position == selectedPosition
            holder.tv.setTextColor(getColor(if (position == selectedPosition) R.color.white else R.color.text_secondary))
            holder.itemView.setOnClickListener { onClick(item, position) }
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus || position == selectedPosition
                holder.tv.setTextColor(getColor(if (hasFocus || position == selectedPosition) R.color.white else R.color.text_secondary))
            }
        }
        /**
         * Rebinds both the old and the new row so that each updates its highlight. The -1 position
         * is skipped.
         */
        fun setSelectedPosition(position: Int) { val old = selectedPosition; selectedPosition = position; if (old >= 0) notifyItemChanged(old); if (position >= 0) notifyItemChanged(position) }
        override fun getItemCount() = list.size
    }

    inner class MovieListAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<MovieListAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            // Clears any running animation and scale left on a recycled card before it is reused.
            holder.itemView.animate().cancel()
            holder.itemView.scaleX = 1f
            holder.itemView.scaleY = 1f
            holder.tv.isSelected = holder.itemView.hasFocus()
            posterController.bindPoster(holder.iv, item.name, "movie", item.streamIcon ?: item.backdropPath?.firstOrNull())
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus
                // bindingAdapterPosition is read at focus time, so it reflects the card's current
                // row rather than the bind-time position.
                if (hasFocus) posterController.onCardFocused(holder.bindingAdapterPosition)
            }
            holder.itemView.setOnKeyListener { card, _, event ->
                posterController.onCardKey(card, event)
            }
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@MovieCategoryActivity, MovieDetailsActivity::class.java).apply {
                    putExtra("STREAM_ID", item.streamId); putExtra("MOVIE_NAME", item.name)
                    putExtra("STREAM_ICON", item.streamIcon); putExtra("BACKDROP_XUI", item.backdropPath?.firstOrNull())
                    putExtra("CONTAINER", item.containerExtension); putExtra("CATEGORY_ID", item.categoryId)
                })
            }
        }

        /**
         * With the controller's poster payload, only the image is rebound. Any other payload goes
         * through super, which runs the full bind.
         */
        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains(CategoryPosterGridController.POSTER_PAYLOAD)) {
                val item = list[position]
                posterController.bindPoster(holder.iv, item.name, "movie", item.streamIcon ?: item.backdropPath?.firstOrNull())
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        }

        override fun getItemCount() = list.size

        /**
         * The poster is cleared before the holder returns to the pool, so a reused card does not
         * keep the previous image.
         */
        override fun onViewRecycled(holder: VH) {
            posterController.clearPoster(holder.iv)
            super.onViewRecycled(holder)
        }
    }
}
