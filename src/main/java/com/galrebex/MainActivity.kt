/*
 * Runs the home screen after login. It waits behind a startup overlay until the first cards'
 * artwork is ready or 2.5 s pass, then shows the start tab, opens any channel the intent asks for,
 * and shows the expiry and global notices. Each tab except live TV inflates its own grid into
 * contentContainer and binds showcase cards, taken from the account's published home snapshot or
 * else from the showcase database, with series-based fallbacks computed on a coroutine. Live TV
 * loads categories and streams once into DataHolder, queues callers in liveWaiters while that load
 * runs, and drives the shared player and the short EPG for the picked channel. The tab, card and
 * banner state is read and written on the main thread, through the ui handler, runOnUiThread and
 * the Main-dispatched scope.
 */
package com.galrebex

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The home after login: the tabs with their showcase cards and the buttons to each section, live TV
 * (categories, channels, player, short EPG) and the top bar.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Resolved on every access, so it always reads the repository UnitVApp.instance holds at that
     * moment.
     */
    private val repository get() = UnitVApp.instance.repository
    /**
     * Runs the banner rotation and the posted Glide failure callbacks; onDestroy removes
     * everything queued on it.
     */
    private val ui = Handler(Looper.getMainLooper())
    // Main-thread scope for the showcase fallbacks; cancelled with the activity.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Keyed by tab index (tabId), it keeps each tab's card list per version and generation and
     * records whether that list still needs binding.
     */
    private val homeTabCache = HomeTabCache<ShowcaseDatabase.ShowcaseCard>()
    /**
     * Created once and reused across category changes and searches; submit swaps its whole list.
     */
    private val channelAdapter = ChannelAdapter()

    /**
     * Not private, unlike the other views, so it can be set from outside this class;
     * openChannelFromIntent also writes it.
     */
    lateinit var tvSelectedCategory: TextView
    private lateinit var contentContainer: FrameLayout
    private lateinit var liveContainer: View
    private lateinit var panelCategories: View
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var etChannelSearch: EditText
    private lateinit var playerView: PlayerView
    private lateinit var playerLoading: View
    private lateinit var tvCurrentProgram: TextView
    private lateinit var tvNextProgram: TextView
    private lateinit var epgProgress: ProgressBar
    private lateinit var epgContainer: LinearLayout
    private lateinit var startupOverlay: View
    private lateinit var notificationBadge: View
    /**
     * Filled by setupTabs; its insertion order is the order in which applyTabsVisibility and
     * showTab walk the tab buttons.
     */
    private lateinit var tabViews: Map<String, View>

    /**
     * False until onHomeReady runs; while false, onResume, onNewIntent and applyTabsVisibility
     * leave the tabs alone because the startup overlay still covers them.
     */
    private var homeReady = false
    /**
     * Empty before the first showTab, so onBackPressed and onResume treat the screen as a non-live
     * tab until then.
     */
    private var currentTab = ""
    /**
     * The grid inflated for the current non-live tab; null on live TV and for a key with no
     * layout.
     */
    private var tabView: View? = null
    /**
     * The cards bound to tabView, read by index by bindCardSlot and bannerRotation.
     */
    private var tabCards: List<ShowcaseDatabase.ShowcaseCard> = emptyList()
    /**
     * Which of the first four movie cards the banner shows; it is not reset when tabs change.
     */
    private var bannerIndex = 0
    /**
     * Set by the novelas fallback coroutine; until it finishes, the Globo and international
     * buttons pass a null id and the category screen opens on all of its content.
     */
    private var novelasCategoryIds: NovelasShowcase? = null
    /**
     * "0" means all non-adult channels; it is remembered so onResume and clearing the search
     * reload the same list.
     */
    private var selectedCategoryId = "0"
    /**
     * The channel last given to playChannel; while null, showTab and onResume never attach or
     * resume the shared player.
     */
    private var currentChannel: LiveStream? = null
    /**
     * True while the live catalog request runs, so later calls only queue their callback instead
     * of starting a second load.
     */
    private var liveLoading = false
    /**
     * Callbacks waiting for the live catalog, run in the order they were added once it arrives.
     */
    private val liveWaiters = mutableListOf<() -> Unit>()
    // Cleared while the code itself empties the search box, so that does not run a search.
    private var searchWatcherEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_main)

        // The views are looked up before any setup call, because setupTopBar, setupTabs and
        // setupLiveTv all use these lateinit fields.
        contentContainer = findViewById(R.id.content_container)
        liveContainer = findViewById(R.id.layout_channels_container)
        panelCategories = findViewById(R.id.panel_categories)
        rvCategories = findViewById(R.id.rv_categories)
        rvChannels = findViewById(R.id.rv_channels)
        etChannelSearch = findViewById(R.id.et_channel_search)
        tvSelectedCategory = findViewById(R.id.tv_selected_category)
        playerView = findViewById(R.id.player_view)
        playerLoading = findViewById(R.id.player_loading)
        tvCurrentProgram = findViewById(R.id.tv_current_program)
        tvNextProgram = findViewById(R.id.tv_next_program)
        epgProgress = findViewById(R.id.epg_progress_bar)
        epgContainer = findViewById(R.id.epgContainer)
        startupOverlay = findViewById(R.id.main_startup_overlay)
        notificationBadge = findViewById(R.id.notification_badge)

        // The startup overlay has its own wallpaper and logo, branded like the home behind it.
        BrandingHelper.applyWallpaper(this, findViewById(R.id.main_bg))
        BrandingHelper.applyWallpaper(this, findViewById(R.id.main_startup_bg))
        BrandingHelper.applyLogo(this, findViewById(R.id.main_startup_logo))
        BrandingHelper.applyLogo(this, findViewById(R.id.iv_logo_top))
        BrandingHelper.applyAppName(findViewById(R.id.tv_app_name_top))
        // A missing or blank label shows "Carregando...".
        findViewById<TextView>(R.id.main_startup_label).text =
            intent.getStringExtra(EXTRA_STARTUP_LABEL).orEmpty().ifBlank { "Carregando..." }

        // setupTabs must run before applyTabsVisibility, which walks the tabViews map it fills;
        // setupLiveTv wires the adapter before any catalog callback can submit channels.
        setupTopBar()
        setupTabs()
        setupLiveTv()
        checkNotifications()
        applyTabsVisibility()

        // The panel may have changed which tabs show since the config was loaded at login.
        repository.syncTabsVisibility(getMacAddress(this)) {
            // The answer can arrive after the activity is gone, so it is dropped then;
            // applyTabsVisibility touches views and must run on the main thread.
            runOnUiThread { if (!isDestroyed) applyTabsVisibility() }
        }
        // Started at once: the football screen's "Assistir" looks channels up in DataHolder.liveStreams.
        loadLiveCatalog {}
        // Warms the football cache (today, tomorrow, the Brasileirão table) the football screen reads first.
        scope.launch(Dispatchers.IO) { FootballCacheManager.preload(applicationContext) }
        // The overlay stays until the first cards' artwork is ready, or the wait runs out.
        HomeArtworkPreloader.awaitPriority(this, STARTUP_WAIT_MS) { onHomeReady() }
    }

    /**
     * With the activity already running, a new launch request (such as opening a channel) arrives
     * here instead of in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the getIntent() that onHomeReady reads return this intent rather than
        // the one that first launched the activity.
        setIntent(intent)
        // Before the home is ready, onHomeReady reads the new intent itself.
        if (homeReady) openChannelFromIntent(intent)
    }

    /**
     * On the first resume the startup overlay is still up and onHomeReady does the first render,
     * so the early return skips duplicate work.
     */
    override fun onResume() {
        super.onResume()
        if (!homeReady) return
        checkNotifications()
        if (currentTab == TAB_LIVE) {
            // Settings may have changed grouping or quality meanwhile.
            if (etChannelSearch.text.isEmpty()) updateChannelList(selectedCategoryId)
            // The player is attached again only when a channel was playing before the pause.
            if (currentChannel != null) {
                SharedPlayerManager.attachToView(this, playerView)
                SharedPlayerManager.resume()
            }
        } else {
            // The render rebinds only when homeTabCache reports changed cards or a new catalog
            // generation.
            renderTabCards(currentTab)
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses whenever the activity leaves the foreground, whichever tab is showing.
        SharedPlayerManager.pause()
    }

    override fun onDestroy() {
        // Removes a pending banner rotation and queued Glide failure callbacks so none touch views
        // after destruction.
        ui.removeCallbacksAndMessages(null)
        // Cancelling the scope stops fallback coroutines still running; a live catalog answer that
        // still arrives fills DataHolder but runs no waiter, as loadLiveCatalog checks
        // isDestroyed.
        scope.cancel()
        // The guard covers a destroy that comes before onCreate assigned playerView.
        if (::playerView.isInitialized) SharedPlayerManager.detachView(playerView)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }

    /**
     * Each press undoes one level: first the channel search, then the category picker, and only
     * then the home itself.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first closes what is open on the live screen, then leaves the home.
        when {
            currentTab == TAB_LIVE && etChannelSearch.text.isNotEmpty() -> {
                // closeChannelSearch clears the box with its watcher off, so the list for the
                // selected category must be reloaded here.
                closeChannelSearch(restoreFocusToList = true)
                updateChannelList(selectedCategoryId)
            }
            currentTab == TAB_LIVE && panelCategories.visibility == View.VISIBLE -> setCategoryPickerOpen(false)
            else -> {
                // The shared player is released before the home closes, so playback does not
                // outlive it.
                SharedPlayerManager.release()
                @Suppress("DEPRECATION")
                super.onBackPressed()
            }
        }
    }

    private fun onHomeReady() {
        // The preloader callback may come after the activity is finishing, and the guard also
        // makes a second call do nothing.
        if (homeReady || isFinishing || isDestroyed) return
        homeReady = true
        startupOverlay.visibility = View.GONE
        // The saved start tab, replaced by the first visible tab when the panel has hidden it.
        showTab(visibleTabOr(MainStartTabManager.getStartTabKey(this)))
        // Reads getIntent(), which onNewIntent may have replaced while the overlay was showing.
        openChannelFromIntent(intent)
        ExpiryNoticeHelper.showIfNeeded(this)
        GlobalNoticeHelper.showIfActive(this)
    }

    /** Opens live TV on the channel the football screen or its reminder asked for. */
    private fun openChannelFromIntent(intent: Intent) {
        // -1 when the extra is absent; any id of zero or less means no channel was asked for.
        val channelId = intent.getIntExtra(EXTRA_OPEN_CHANNEL_ID, -1)
        if (channelId <= 0) return
        // A blank or missing category id falls back to "0", the full list.
        val categoryId = intent.getStringExtra(EXTRA_OPEN_CATEGORY_ID)?.takeIf { it.isNotBlank() } ?: "0"
        // Consumed once, so coming back to the home does not jump to the channel again.
        intent.removeExtra(EXTRA_OPEN_CHANNEL_ID)
        // showTab queues its own catalog callback first, so once the catalog is ready that
        // callback loads the old category and this one then replaces it with the requested
        // category and starts the channel.
        showTab(TAB_LIVE)
        loadLiveCatalog {
            // The channel is looked up by stream id in the full catalog, whatever category was
            // passed.
            val channel = DataHolder.liveStreams.firstOrNull { it.streamId == channelId }
            if (channel == null) {
                Toast.makeText(this, "Canal não encontrado", Toast.LENGTH_SHORT).show()
                return@loadLiveCatalog
            }
            val category = DataHolder.liveCategories.firstOrNull { it.categoryId == categoryId }
            // Clears a leftover search quietly, so the category list below is what shows.
            closeChannelSearch(restoreFocusToList = false)
            tvSelectedCategory.text = category?.categoryName ?: "Todos"
            updateChannelList(category?.categoryId ?: "0")
            playChannel(channel)
        }
    }

    // ---- Top bar ----

    private fun setupTopBar() {
        // Each top bar button opens its own screen; messages and profile open dialogs over the
        // home instead.
        findViewById<View>(R.id.btn_top_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        findViewById<View>(R.id.iv_history).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        findViewById<View>(R.id.btn_schedules).setOnClickListener {
            startActivity(Intent(this, ScheduleActivity::class.java))
        }
        findViewById<View>(R.id.btn_messages).setOnClickListener { showGlobalMessage() }
        findViewById<View>(R.id.iv_profile).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.iv_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    private fun checkNotifications() {
        // The badge shows when there is an active global notice or a non-blank plain message;
        // onResume runs this again, so a hidden badge returns while either is still present.
        notificationBadge.visibility = if (
            (DataHolder.globalNotice?.isActive == true) || !DataHolder.globalMessage.isNullOrBlank()
        ) View.VISIBLE else View.GONE
    }

    private fun showGlobalMessage() {
        // An active notice takes precedence over the plain message, and forceShow shows it even if
        // it was already shown automatically.
        if (DataHolder.globalNotice?.isActive == true) {
            GlobalNoticeHelper.showIfActive(this, forceShow = true)
            notificationBadge.visibility = View.GONE
            return
        }
        val msg = DataHolder.globalMessage
        // Opening the messages hides the badge until the next checkNotifications.
        notificationBadge.visibility = View.GONE
        // Nothing to show: a toast replaces the dialog.
        if (msg.isNullOrBlank()) {
            Toast.makeText(this, "Nenhuma mensagem nova", Toast.LENGTH_SHORT).show()
            return
        }
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null)
        // The translucent full-screen theme lets the inflated layout draw its own backdrop over
        // the home.
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).setView(view).create()
        val cleanMsg = msg.trim()
        // Text is read as HTML only when it has tags, as in the other screens' message dialog.
        view.findViewById<TextView>(R.id.tv_dialog_message).text =
            if (cleanMsg.contains('<') && cleanMsg.contains('>')) Html.fromHtml(cleanMsg, Html.FROM_HTML_MODE_LEGACY) else cleanMsg
        val btnClose = view.findViewById<Button>(R.id.btn_dialog_close)
        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
        // Called after show, once the dialog's window exists, so its bars can be hidden too.
        ImmersiveUiHelper.applyDialog(dialog)
        btnClose.requestFocus()
    }

    private fun showProfileDialog() {
        // XTREAM_PREFS is the same store credentials() reads; USER is shown as saved.
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val view = LayoutInflater.from(this).inflate(R.layout.layout_profile_dialog, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).setView(view).create()
        view.findViewById<TextView>(R.id.tv_profile_user).text = prefs.getString("USER", "") ?: ""
        // The same device id every panel call sends, shown so the user can give it to the panel.
        view.findViewById<TextView>(R.id.tv_profile_mac).text = getMacAddress(this)
        // The binder fills avatar, name and expiry and wires the renew button.
        ProfileModalBinder.bind(this, view, dialog)
        view.findViewById<Button>(R.id.btn_logout).setOnClickListener {
            dialog.dismiss()
            logout()
        }
        view.findViewById<Button>(R.id.btn_close_profile).setOnClickListener { dialog.dismiss() }
        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
        // Focus starts on logout so a remote can act at once.
        view.findViewById<Button>(R.id.btn_logout).requestFocus()
    }

    /**
     * Stops playback and artwork preloading, then clears each session store this class reaches:
     * repository cache, DNS manager, showcase database, favorites, history, saved credentials and
     * the football memory cache.
     */
    private fun logout() {
        SharedPlayerManager.release()
        HomeArtworkPreloader.cancel()
        repository.clearLocalSessionCache(this)
        UnitVApp.instance.dnsManager.clear()
        ShowcaseDatabase.get(this).clearAll()
        FavoriteManager.clearAll(this)
        HistoryManager.clearAllSessionData(this)
        // After this, credentials() returns blank values, so currentAccount gives null and
        // loadLiveCatalog drops its waiters.
        getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().clear().apply()
        FutMemCache.clear()
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this session.
        startActivity(Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    // ---- Tabs ----

    private fun setupTabs() {
        // Maps each tab key to its button; live TV uses the all-channels button as its tab.
        tabViews = linkedMapOf(
            "filmes" to findViewById(R.id.tab_movies),
            TAB_LIVE to findViewById(R.id.btn_all_channels),
            "series" to findViewById(R.id.tab_series),
            "novelas" to findViewById(R.id.tab_novelas),
            "anime" to findViewById(R.id.tab_anime),
            "kids" to findViewById(R.id.tab_kids_container),
            "futebol" to findViewById(R.id.tab_futebol),
            "retro" to findViewById(R.id.tab_retro)
        )
        // Every tab button, live TV included, goes through showTab with its key.
        tabViews.forEach { (key, view) -> view.setOnClickListener { showTab(key) } }
    }

    /** Tabs follow the panel's TabsVisibility; retro has no flag there, so it always shows. */
    private fun applyTabsVisibility() {
        // Hidden tabs are GONE, so they take no room in the tab bar.
        tabViews.forEach { (key, view) ->
            view.visibility = if (isTabVisible(key)) View.VISIBLE else View.GONE
        }
        // When the shown tab has just been hidden, the home moves to the first visible one; before
        // home ready currentTab is empty, so this is skipped.
        if (homeReady && !isTabVisible(currentTab)) showTab(visibleTabOr(currentTab))
    }

    /**
     * Without a TabsVisibility from the panel every tab shows.
     */
    private fun isTabVisible(key: String): Boolean = DataHolder.tabsVisibility?.isEnabled(key) ?: true

    /**
     * For example, with "kids" hidden and "filmes" the first visible key in TAB_KEYS, "kids"
     * becomes "filmes"; if no key is visible the asked key is kept.
     */
    private fun visibleTabOr(key: String): String =
        key.takeIf { isTabVisible(it) } ?: MainStartTabManager.TAB_KEYS.firstOrNull { isTabVisible(it) } ?: key

    /**
     * Tears down the previous tab's grid and banner timer, then builds live TV or the new grid; it
     * may run again for the same key.
     */
    private fun showTab(key: String) {
        // Leaving live TV pauses playback; switching between other tabs leaves the player alone.
        if (currentTab == TAB_LIVE && key != TAB_LIVE) SharedPlayerManager.pause()
        currentTab = key
        tabViews.forEach { (k, v) -> v.isSelected = k == key }
        // Stops the movies banner before its grid is removed.
        ui.removeCallbacks(bannerRotation)
        tabView?.let { contentContainer.removeView(it) }
        tabView = null
        // Cleared so no slot or banner can read the previous tab's cards.
        tabCards = emptyList()

        // Live TV has no inflated grid: its container stays in the layout and is only shown or
        // hidden.
        if (key == TAB_LIVE) {
            liveContainer.visibility = View.VISIBLE
            // Runs at once when the catalog is already loaded; otherwise it waits in liveWaiters.
            // A search in progress keeps its results.
            loadLiveCatalog {
                showLiveCategories()
                if (etChannelSearch.text.isEmpty()) updateChannelList(selectedCategoryId)
            }
            // Comes back to the channel that was playing when the user left live TV.
            if (currentChannel != null) {
                SharedPlayerManager.attachToView(this, playerView)
                SharedPlayerManager.resume()
            }
            return
        }
        liveContainer.visibility = View.GONE
        // A key with no grid layout leaves the content area empty.
        val layout = GRID_LAYOUTS[key] ?: return
        val view = layoutInflater.inflate(layout, contentContainer, false)
        contentContainer.addView(view)
        tabView = view
        // The views are new, so the next render must bind them even with unchanged cards.
        homeTabCache.invalidateRender(tabId(key))
        // The buttons are wired before the cards, as the fresh grid has no listeners yet.
        bindTabButtons(key, view)
        renderTabCards(key)
    }

    private fun bindTabButtons(key: String, view: View) {
        // Each id must exist in the tab's layout; findViewById would return null otherwise.
        fun click(id: Int, action: () -> Unit) = view.findViewById<View>(id).setOnClickListener { action() }
        when (key) {
            "filmes" -> {
                // vodCategoryId returns "0" when no VOD category name holds the keyword, so the
                // button then opens all movies.
                click(R.id.btn_2026) { openCategory(MovieCategoryActivity::class.java, vodCategoryId("2026")) }
                click(R.id.btn_cinema) { openCategory(MovieCategoryActivity::class.java, vodCategoryId("Cinema")) }
                click(R.id.btn_all) { openCategory(MovieCategoryActivity::class.java, "0") }
                click(R.id.btn_genre, AdultCategoryOpener(this))
            }
            "series" -> click(R.id.btn_series_genre) { openCategory(SeriesCategoryActivity::class.java, "0") }
            "novelas" -> {
                // These ids are null until the novelas fallback finishes, so an early press opens
                // all novelas.
                click(R.id.btn_novelas_globo) { openCategory(NovelasCategoryActivity::class.java, novelasCategoryIds?.globoCatId) }
                click(R.id.btn_novelas_international) { openCategory(NovelasCategoryActivity::class.java, novelasCategoryIds?.intlCatId) }
                click(R.id.btn_novelas_genre) { openCategory(NovelasCategoryActivity::class.java, "0") }
            }
            "anime" -> click(R.id.anime_header) { openCategory(AnimeCategoryActivity::class.java, "0") }
            "kids" -> click(R.id.card_kids_category) { openCategory(KidsCategoryActivity::class.java, null) }
            "futebol" -> {
                // The mode string picks which football view FutebolActivity opens on.
                click(R.id.btn_futebol_hoje) { openFutebol("today") }
                click(R.id.btn_futebol_amanha) { openFutebol("tomorrow") }
                click(R.id.btn_futebol_classificacao) { openFutebol("leagues") }
            }
            "retro" -> click(R.id.card_retro_category) {
                startActivity(Intent(this, RetroGamesActivity::class.java))
            }
        }
    }

    /** A blank or missing id lets the category screen open on all of its content. */
    private fun openCategory(target: Class<*>, categoryId: String?) {
        // No CATEGORY_ID extra is put at all when the id is blank or null.
        startActivity(Intent(this, target).apply {
            if (!categoryId.isNullOrBlank()) putExtra("CATEGORY_ID", categoryId)
        })
    }

    private fun openFutebol(mode: String) {
        // The mode goes in FutebolActivity's own extra key.
        startActivity(Intent(this, FutebolActivity::class.java).putExtra(FutebolActivity.EXTRA_INITIAL_MODE, mode))
    }

    /**
     * The first VOD category whose name holds the keyword, as CategoryNameUtils matches it; "0"
     * when none does.
     */
    private fun vodCategoryId(keyword: String): String =
        DataHolder.vodCategories.firstOrNull { CategoryNameUtils.categoryContainsKeyword(it.categoryName, keyword) }
            ?.categoryId ?: "0"

    /**
     * Called on each showTab and on each resume outside live TV.
     */
    private fun renderTabCards(key: String) {
        // Tabs with no showcase (football, retro and live TV) bind no cards.
        val dbTab = SHOWCASE_TABS[key] ?: return
        // Nothing to bind when live TV or no grid is showing.
        if (tabView == null) return
        val cards = showcaseCards(key, dbTab)
        // Novelas always runs the fallback to learn its category ids, but uses its cards only when
        // the showcase has none; series and anime run it only when the showcase is empty.
        if (key == "novelas" || (cards.isEmpty() && key in FALLBACK_TABS)) loadFallbackCards(key, cards.isEmpty())
        // Binds only when there are cards and the cache says they or the catalog generation
        // changed since the last bind of this tab.
        if (cards.isNotEmpty() && homeTabCache.needsRender(tabId(key), DataHolder.catalogGeneration, cards)) {
            bindCards(key, cards)
        }
    }

    /** The published snapshot of the indexed showcase; before it is published, the database itself. */
    private fun showcaseCards(key: String, dbTab: String): List<ShowcaseDatabase.ShowcaseCard> {
        // Snapshots are stored per account, so without one only the database is left.
        val account = currentAccount()
        val snapshots = repository.homeSnapshots
        // The snapshot for the current catalog generation first, else the newest one for this
        // account.
        val snapshot = account?.let { snapshots.get(it, DataHolder.catalogGeneration) ?: snapshots.latestFor(it) }
        if (snapshot != null) {
            // The snapshot's version and generation decide whether the cached list for this tab is
            // reused.
            return homeTabCache.get(tabId(key), snapshot.version, snapshot.generation, HomeCards(snapshot, dbTab))
        }
        val db = ShowcaseDatabase.get(this)
        // The database's change version plays the role of the snapshot version, so a changed
        // database gives a new list.
        return homeTabCache.get(tabId(key), db.changeVersion(), DataHolder.catalogGeneration) { db.loadTab(dbTab) }
    }

    /**
     * Null without a DNS or user, which sends showcaseCards to the database.
     */
    private fun currentAccount(): String? {
        val (dns, user, pass) = credentials()
        if (dns.isBlank() || user.isBlank()) return null
        return repository.cacheAccountKey(dns, user, pass)
    }

    /**
     * Series, novelas and anime cards computed from the catalog when the showcase has none; the
     * novelas tab always runs it too, for the Globo and international category ids.
     */
    private fun loadFallbackCards(key: String, useCards: Boolean) {
        // Launched on the Main dispatcher, so the binding after withContext runs on the main
        // thread.
        scope.launch {
            // The series picking runs on the Default dispatcher, off the main thread.
            val series: List<SeriesStream?> = withContext(Dispatchers.Default) {
                when (key) {
                    "series" -> fetchSeriesResult().let { listOf(it.card1, it.card2, it.card3) }
                    "novelas" -> fetchNovelasResult().also { novelasCategoryIds = it }.let { listOf(it.banner, it.pick1, it.pick2) }
                    "anime" -> SeriesItemsLoader(this@MainActivity).load()
                    else -> emptyList()
                }
            }
            // Drops the cards when the showcase already has some or the user left this tab
            // meanwhile; the novelas ids are kept either way.
            if (!useCards || currentTab != key) return@launch
            // Each pick becomes a series card: its cover when not blank, else the first non-blank
            // backdrop; the type "series" makes openCard open the series details.
            val cards = series.filterNotNull().map {
                ShowcaseDatabase.ShowcaseCard(
                    it.seriesId,
                    it.name,
                    it.cover?.takeIf { c -> c.isNotBlank() } ?: it.backdropPath?.firstOrNull { b -> b.isNotBlank() },
                    it.categoryId,
                    it.categoryName,
                    "series"
                )
            }
            // bindCards itself returns when the grid is gone.
            if (cards.isNotEmpty()) bindCards(key, cards)
        }
    }

    private fun bindCards(key: String, cards: List<ShowcaseDatabase.ShowcaseCard>) {
        // The grid may have been removed since the cards were asked for.
        val view = tabView ?: return
        tabCards = cards
        // For movies, slot 0 gets the banner's current card and slots 1 and 2 get cards 4 and 5;
        // other tabs map slot n to card n.
        CARD_SLOTS[key].orEmpty().forEachIndexed { slot, ids -> bindCardSlot(key, view, ids, cardIndex(key, slot)) }
        // Each movie bind restarts the rotation timer, so the banner stays on its card a full
        // interval.
        if (key == "filmes") {
            bindBannerDots(view)
            ui.removeCallbacks(bannerRotation)
            ui.postDelayed(bannerRotation, BANNER_INTERVAL_MS)
        }
    }

    /**
     * ids holds the card, image and title view ids of one slot, in that order.
     */
    private fun bindCardSlot(key: String, view: View, ids: IntArray, index: Int) {
        val cardView = view.findViewById<View>(ids[0])
        val card = tabCards.getOrNull(index)
        if (card == null) {
            // INVISIBLE keeps the empty slot's space, so the grid does not shift.
            cardView.visibility = View.INVISIBLE
            return
        }
        cardView.visibility = View.VISIBLE
        view.findViewById<TextView>(ids[2]).text = card.name
        // The same title/type/backdrop/fallback as HomeArtworkPreloader, so its prepared URL is found.
        loadCardArtwork(
            view.findViewById(ids[1]),
            card.name,
            MEDIA_TYPES.getValue(key),
            index < BANNER_COUNTS.getValue(key),
            card.coverUrl
        )
        // The card is captured when bound, so a later rotation or rebind gives the view a new
        // listener.
        cardView.setOnClickListener { openCard(card) }
    }

    /** The movies banner shows the first four cards in turn; cinema cards are the fifth and sixth. */
    private fun cardIndex(key: String, slot: Int): Int =
        if (key == "filmes") (if (slot == 0) bannerIndex else slot + 3) else slot

    /**
     * Rotates the movies banner every BANNER_INTERVAL_MS and reposts itself while movies stays
     * shown.
     */
    private val bannerRotation = object : Runnable {
        override fun run() {
            // No grid means the tab was left; the rotation ends without reposting.
            val view = tabView ?: return
            val count = tabCards.size.coerceAtMost(4)
            // It also ends when another tab is shown or fewer than two banner cards exist, since
            // there is nothing to rotate to.
            if (currentTab != "filmes" || count < 2) return
            // With three cards and index 2, the next index is (2 + 1) % 3 = 0.
            bannerIndex = (bannerIndex + 1) % count
            // Only the banner slot is rebound; the cinema cards stay.
            bindCardSlot("filmes", view, CARD_SLOTS.getValue("filmes")[0], bannerIndex)
            bindBannerDots(view)
            ui.postDelayed(this, BANNER_INTERVAL_MS)
        }
    }

    private fun bindBannerDots(view: View) {
        // One dot per banner card, at most four.
        val count = tabCards.size.coerceAtMost(4)
        listOf(R.id.dot0, R.id.dot1, R.id.dot2, R.id.dot3).forEachIndexed { i, id ->
            val dot = view.findViewById<View>(id)
            dot.visibility = if (i < count) View.VISIBLE else View.GONE
            // The current card's dot is opaque white, the rest white at alpha 0x66.
            dot.setBackgroundColor(if (i == bannerIndex) 0xFFFFFFFF.toInt() else 0x66FFFFFF)
        }
    }

    private fun openCard(card: ShowcaseDatabase.ShowcaseCard) {
        // The indexer keeps the category id in extra1 and, for movies, the container in extra2.
        val intent = if (card.itemType == "vod") {
            Intent(this, MovieDetailsActivity::class.java).apply {
                putExtra("STREAM_ID", card.itemId)
                putExtra("MOVIE_NAME", card.name)
                putExtra("STREAM_ICON", card.coverUrl)
                putExtra("CONTAINER", card.extra2)
                putExtra("CATEGORY_ID", card.extra1)
            }
        } else {
            Intent(this, SeriesDetailsActivity::class.java).apply {
                putExtra("SERIES_ID", card.itemId)
                putExtra("SERIES_NAME", card.name)
                putExtra("SERIES_COVER", card.coverUrl)
                putExtra("CATEGORY_ID", card.extra1)
            }
        }
        startActivity(intent)
    }

    /**
     * The preloader's prepared URL first, else the catalog cover; a failed load falls back once to a
     * TMDB lookup (LoadTmdbArtworkAction). The view's tag keeps late answers off a reused view.
     */
    private fun loadCardArtwork(imageView: ImageView, title: String, mediaType: String, backdrop: Boolean, fallback: String?) {
        // The same key HomeArtworkPreloader builds, derived from title, media type, backdrop
        // choice and catalog cover.
        val requestKey = HomeArtworkPreloader.requestKey(title, mediaType, backdrop, fallback)
        // Tagging the view lets later callbacks check that it still shows this request.
        imageView.tag = requestKey
        // A new flag per bind, so each bind makes at most one TMDB lookup.
        val recover = LoadTmdbArtworkAction(Ref.BooleanRef(), imageView, requestKey, this, title, mediaType, backdrop)
        val url = HomeArtworkPreloader.preparedUrl(title, mediaType, backdrop, fallback)
            ?: fallback?.trim()?.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }
        // With no usable address the placeholder shows and the lookup starts at once.
        if (url == null) {
            imageView.setImageResource(R.drawable.tmdb_placeholder)
            recover()
        } else {
            loadImage(url, imageView, recover)
        }
    }

    fun loadImage(url: String, imageView: ImageView, onFailed: () -> Unit) {
        // Glide refuses to start a load for a destroyed activity, so such a call is skipped.
        if (isFinishing || isDestroyed) return
        Glide.with(this)
            .load(url)
            .placeholder(R.drawable.tmdb_placeholder)
            .error(R.drawable.tmdb_placeholder)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    // Posted to the main thread, where the recovery reads the view's tag;
                    // returning false lets Glide still show its error drawable.
                    ui.post { onFailed() }
                    return false
                }

                // Returning false lets Glide set the loaded image itself.
                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean = false
            })
            .into(imageView)
    }

    // ---- Pieces the showcase fallbacks call ----

    fun isAdultCategory(name: String): Boolean = CategoryNameUtils.isAdultCategoryName(name)

    /** Non-adult series (all series if that leaves none), as the indexer picks them. */
    internal fun resolveShowcasePool(): List<SeriesStream> = ShowcaseIndexer.safeSeriesPool()

    /**
     * Delegates to the indexer, so fallback cards are filled up as the showcase tabs are.
     */
    internal fun expandSeriesToCardCount(preferred: List<SeriesStream>, pool: List<SeriesStream>, count: Int): List<SeriesStream> =
        ShowcaseIndexer.expandTo(preferred, pool, count)

    /** Anime series by category, else by title, filled up from the pool, as the indexer's anime tab. */
    internal fun selectAnimeSeriesForCards(count: Int): List<SeriesStream> {
        // Picks from the same non-adult pool as the indexer.
        val pool = resolveShowcasePool()
        val animeIds = CategoryNameUtils.animeSeriesCategoryIds(DataHolder.seriesCategories)
        val byCategory = pool.filter { CategoryNameUtils.isAnimeSeriesStream(it, animeIds) }
        val byTitle = pool.filter { it.name.contains("anime", true) || it.name.contains("crunchyroll", true) }
        // Category matches come before title matches in the preferred list, and the pool fills the
        // rest up to count.
        return expandSeriesToCardCount(byCategory + byTitle, pool, count)
    }

    // ---- Live TV ----

    private fun setupLiveTv() {
        // Both lists scroll vertically.
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvChannels.adapter = channelAdapter
        // The one button both opens and closes the category picker.
        findViewById<View>(R.id.btn_select_category).setOnClickListener {
            setCategoryPickerOpen(panelCategories.visibility != View.VISIBLE)
        }
        etChannelSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Off while closeChannelSearch empties the box, so that clearing runs no search.
                if (!searchWatcherEnabled) return
                val query = s?.toString().orEmpty()
                // Emptying the query by hand brings back the selected category's list.
                if (query.isBlank()) {
                    updateChannelList(selectedCategoryId)
                } else {
                    // Search results stay in search order, one row per channel, ungrouped.
                    channelAdapter.submit(searchChannels(query).map { ChannelGroupingManager.ChannelGroup(it.name, listOf(it), it) })
                }
            }
        })
    }

    /** Live categories and streams, loaded once per session into DataHolder; [onReady] runs on the main thread. */
    private fun loadLiveCatalog(onReady: () -> Unit) {
        // An already loaded catalog runs the callback at once, before this returns; an empty
        // stream list counts as not loaded, so the load is tried again.
        if (DataHolder.liveStreams.isNotEmpty()) {
            onReady()
            return
        }
        // Queued before the liveLoading check, so a caller arriving during a load still gets
        // called when it ends.
        liveWaiters.add(onReady)
        // A load is already running and will call this waiter too.
        if (liveLoading) return
        val (dns, user, pass) = credentials()
        // Without credentials the queued callbacks are dropped and never run.
        if (dns.isBlank() || user.isBlank()) {
            liveWaiters.clear()
            return
        }
        // Set before the coroutine starts, so callers arriving meanwhile only queue.
        liveLoading = true
        val api = repository.getXtreamApi(dns)
        scope.launch {
            val categories = withContext(Dispatchers.IO) {
                // A failed request or empty body gives an empty category list rather than an
                // error.
                runCatching { api.getLiveCategoriesSuspend(user, pass).body() }.getOrNull().orEmpty()
            }
            // The chain asks get_live_streams per category and merges them by stream id.
            DataRepository.loadLiveStreamsByCategoryAggregateNext(
                categories, LinkedHashMap(), repository, api, user, pass, { streams ->
                    runOnUiThread {
                        // DataHolder is written on the main thread, where every reader in this
                        // class runs.
                        DataHolder.liveCategories = categories
                        DataHolder.liveStreams = streams
                        liveLoading = false
                        // Copied before clearing, so a waiter that calls loadLiveCatalog again
                        // finds streams loaded and runs at once instead of joining this list.
                        val waiting = liveWaiters.toList()
                        liveWaiters.clear()
                        // The catalog stays in DataHolder even when the activity is destroyed;
                        // only the waiters are skipped.
                        if (!isDestroyed) waiting.forEach { it() }
                    }
                }, 0
            )
        }
    }

    private fun showLiveCategories() {
        val choices = listOf(Category("0", "Todos"), specialFavoriteCategory()) +
            DataHolder.liveCategories.filterNot { isAdultCategory(it.categoryName) }
        rvCategories.adapter = CategoryAdapter(choices, { CategorySelectAction(this, it).invoke() })
    }

    fun setCategoryPickerOpen(open: Boolean) {
        // Opening the picker moves focus into it so a remote can choose at once.
        panelCategories.visibility = if (open) View.VISIBLE else View.GONE
        if (open) rvCategories.requestFocus()
    }

    fun closeChannelSearch(restoreFocusToList: Boolean) {
        // The watcher is switched off only around the clear, so later typing searches again.
        if (etChannelSearch.text.isNotEmpty()) {
            searchWatcherEnabled = false
            etChannelSearch.setText("")
            searchWatcherEnabled = true
        }
        // Focus returns to the channel list, not to the now-empty box.
        if (restoreFocusToList) rvChannels.requestFocus()
    }

    fun updateChannelList(categoryId: String) {
        // Stored before filtering, so onResume and Back reload the same category.
        selectedCategoryId = categoryId
        // Settings keeps grouping and quality in LiveTvPrefs; ChannelGroupingManager groups by its
        // own prefs, so the choice is carried over before grouping.
        ChannelGroupingManager.setGroupingEnabled(this, LiveTvPrefs.isGroupingEnabled(this))
        ChannelGroupingManager.setPreferredQuality(
            this,
            ChannelGroupingManager.Quality.fromString(LiveTvPrefs.getPreferredQuality(this).value)
        )
        val channels = when {
            // The favorites pseudo-category lists the saved favorite channels.
            isSpecialFavoritesCategory(categoryId) -> FavoriteManager.getFavoriteChannels(this, DataHolder.liveStreams)
            // "0" shows all channels except those in adult categories.
            categoryId == "0" -> DataHolder.liveStreams.filter(ChannelNotRestrictedFilter(restrictedLiveCategoryIds()))
            else -> DataHolder.liveStreams.filter { it.categoryId == categoryId }
        }
        // Grouping merges variants of one channel under a single row.
        channelAdapter.submit(ChannelGroupingManager.groupChannels(channels, this))
    }

    /** Channels whose name holds the query (accents and case ignored), starting matches first, then shorter names. */
    private fun searchChannels(query: String): List<LiveStream> {
        // The query is normalized as the names are, so accents and case do not matter.
        val q = ChannelGroupingManager.normalizeSortName(query)
        return DataHolder.liveStreams
            .filter(ChannelNotRestrictedFilter(restrictedLiveCategoryIds()))
            .map { it to ChannelGroupingManager.normalizeSortName(it.name) }
            .filter(ChannelQueryContainsFilter(q))
            .sortedWith(ChannelSearchThenByLengthComparator(ChannelSearchStartsWithComparator(q)))
            .map(ChannelFirstSelector)
    }

    /**
     * Ids of the live categories whose names CategoryNameUtils treats as adult.
     */
    private fun restrictedLiveCategoryIds(): Set<String> =
        DataHolder.liveCategories.filter { isAdultCategory(it.categoryName) }.map { it.categoryId }.toSet()

    private fun playChannel(channel: LiveStream) {
        val (dns, user, pass) = credentials()
        // Set before the adapter refresh so the new channel's row is the one drawn as selected.
        currentChannel = channel
        // A full refresh moves the selection highlight from the old row to the new one.
        channelAdapter.notifyDataSetChanged()
        // Replaced on every play; the loading view shows while the player buffers or is idle.
        SharedPlayerManager.onPlaybackStateChanged = {
            playerLoading.visibility = if (SharedPlayerManager.isBufferingOrIdle()) View.VISIBLE else View.GONE
        }
        SharedPlayerManager.attachToView(this, playerView)
        SharedPlayerManager.playChannel(this, channel, dns, user, pass)
        // The EPG is fetched after playback starts, for the same channel.
        loadShortEpg(channel)
    }

    private fun loadShortEpg(channel: LiveStream) {
        // Until the answer arrives, the channel name stands in for the current program and the
        // progress is empty.
        tvCurrentProgram.text = channel.name
        tvNextProgram.text = ""
        epgProgress.progress = 0
        epgContainer.removeAllViews()
        val (dns, user, pass) = credentials()
        // Asks for at most EPG_LIMIT (six) listings.
        repository.getXtreamApi(dns)
            .getShortEpg(user, pass, streamId = channel.streamId, limit = EPG_LIMIT)
            .enqueue(ShortEpgCallback { response ->
                runOnUiThread {
                    // A late answer for a channel no longer playing is dropped.
                    if (isDestroyed || currentChannel?.streamId != channel.streamId) return@runOnUiThread
                    // A missing response binds an empty list, which shows the "sem programação"
                    // line.
                    bindEpg(channel, response?.epgListings.orEmpty())
                }
            })
    }

    private fun bindEpg(channel: LiveStream, listings: List<EpgListing>) {
        // EPG times are in seconds, so the clock is brought down to seconds to compare.
        val nowSec = System.currentTimeMillis() / 1000L
        // A listing without a start time sorts first, as if it started at 0.
        val sorted = listings.sortedBy { it.startTimestamp ?: 0L }
        // The current listing has start <= now < stop; with now 1000, a listing from 900 to 1100
        // matches.
        val nowIndex = sorted.indexOfFirst { (it.startTimestamp ?: 0L) <= nowSec && nowSec < (it.stopTimestamp ?: 0L) }
        val current = sorted.getOrNull(nowIndex)
        // With no current listing the first listing becomes "Depois", so a schedule that has not
        // started yet still shows what comes first.
        val next = sorted.getOrNull(if (nowIndex >= 0) nowIndex + 1 else 0)
        tvCurrentProgram.text = current?.let { "Agora: ${timeRange(it)}  ${decodeTitle(it.title)}" }
            ?: "${channel.name}: sem programação"
        tvNextProgram.text = next?.let { "Depois: ${timeRange(it)}  ${decodeTitle(it.title)}" }.orEmpty()
        // From 900 to 1100 at now 1000 this is (100 * 100) / 200 = 50; the span is kept at least 1
        // so a stop at or before the start cannot divide by zero.
        epgProgress.progress = current?.let {
            val start = it.startTimestamp ?: 0L
            val span = ((it.stopTimestamp ?: 0L) - start).coerceAtLeast(1L)
            (((nowSec - start) * 100L) / span).toInt().coerceIn(0, 100)
        } ?: 0
        epgContainer.removeAllViews()
        // One handler for the whole list; each row's button passes it its own listing.
        val schedule = ScheduleListingHandler(this, channel)
        sorted.forEach { listing ->
            val row = layoutInflater.inflate(R.layout.item_epg, epgContainer, false)
            row.findViewById<TextView>(R.id.tv_program_time).text = timeRange(listing)
            row.findViewById<TextView>(R.id.tv_program_title).text = decodeTitle(listing.title)
            // Identity comparison marks exactly the listing found as current, even if another
            // listing has equal fields.
            row.findViewById<View>(R.id.tv_now_badge).visibility = if (listing === current) View.VISIBLE else View.GONE
            row.findViewById<View>(R.id.btn_schedule_item).setOnClickListener { schedule(listing) }
            epgContainer.addView(row)
        }
    }

    /**
     * A missing time is formatted as epoch 0 in the local time zone.
     */
    private fun timeRange(listing: EpgListing): String =
        "${formatTimestamp(listing.startTimestamp ?: 0L)} - ${formatTimestamp(listing.stopTimestamp ?: 0L)}"

    /** Xtream sends EPG titles in Base64; text that does not decode is shown as sent. */
    private fun decodeTitle(raw: String?): String = try {
        // A null title decodes from the empty text to an empty title.
        String(Base64.decode(raw ?: "", Base64.DEFAULT), Charsets.UTF_8).trim()
    } catch (_: Exception) {
        // Base64.decode throws on bad input, so such a title is shown as sent.
        raw.orEmpty()
    }

    /** EPG times are Unix seconds. */
    fun formatTimestamp(ts: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts * 1000L))

    /**
     * The DNS is trimmed and loses any trailing slashes, so callers can append paths to it; user
     * and password are used as saved.
     */
    private fun credentials(): Triple<String, String, String> {
        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        return Triple(
            prefs.getString("DNS", "").orEmpty().trim().trimEnd('/'),
            prefs.getString("USER", "").orEmpty(),
            prefs.getString("PASS", "").orEmpty()
        )
    }

    /**
     * Inner, so rows can read currentChannel and call playChannel on this activity.
     */
    private inner class ChannelAdapter : RecyclerView.Adapter<ChannelAdapter.VH>() {
        private var groups: List<ChannelGroupingManager.ChannelGroup> = emptyList()

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val number: TextView = view.findViewById(R.id.tv_channel_number)
            val logo: ImageView = view.findViewById(R.id.iv_channel_logo)
            val name: TextView = view.findViewById(R.id.tv_channel_name)
            val favorite: ImageView = view.findViewById(R.id.iv_favorite)
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        fun submit(list: List<ChannelGroupingManager.ChannelGroup>) {
            groups = list
            notifyDataSetChanged()
        }

        override fun getItemCount() = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_live_channel, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val group = groups[position]
            // A group plays its representative, the variant of the preferred quality.
            val channel = group.representative
            // The number is the row's position plus one, not a number sent by the server.
            holder.number.text = (position + 1).toString()
            holder.name.text = group.baseName
            // The row whose representative is playing is drawn selected.
            holder.itemView.isSelected = currentChannel?.streamId == channel.streamId
            SafeImageLoader.load(this@MainActivity, channel.streamIcon, holder.logo, R.drawable.tmdb_placeholder)
            // Redraws the star from FavoriteManager, so it always matches the stored state after a
            // toggle.
            fun bindFavorite() = holder.favorite.setImageResource(
                if (FavoriteManager.isFavorite(this@MainActivity, channel.streamId)) R.drawable.btn_star_big_on else R.drawable.btn_star_big_off
            )
            bindFavorite()
            // A click plays the group's representative, not the other variants.
            holder.itemView.setOnClickListener { playChannel(channel) }
            val toggle = View.OnClickListener {
                FavoriteManager.toggleFavorite(this@MainActivity, channel.streamId)
                bindFavorite()
            }
            holder.favorite.setOnClickListener(toggle)
            // On a remote the star cannot take focus, so a long press on the row toggles it.
            holder.itemView.setOnLongClickListener { toggle.onClick(it); true }
        }
    }

    companion object {
        /**
         * The id the panel knows this device by, in MAC form (AA:BB:CC:DD:EE:FF). Android hides the
         * real hardware address from apps, so it is derived from the device's ANDROID_ID; upper
         * case, so every panel call sends the same id.
         */
        fun getMacAddress(context: Context): String {
            // Hex digits are kept from the id, left-padded with zeros to 12 and cut to the last
            // 12; for example "0123456789abcdef" gives "45:67:89:AB:CD:EF" and "abc" gives
            // "00:00:00:00:0A:BC".
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            val hex = androidId.filter { it.isLetterOrDigit() }.padStart(12, '0').takeLast(12)
            return hex.chunked(2).joinToString(":").uppercase(Locale.ROOT)
        }

        private const val EXTRA_STARTUP_LABEL = "STARTUP_LABEL"
        /**
         * Read by openChannelFromIntent and removed once used.
         */
        private const val EXTRA_OPEN_CHANNEL_ID = "extra_open_channel_id"
        private const val EXTRA_OPEN_CATEGORY_ID = "extra_open_category_id"
        /**
         * The tab key live TV uses in tabViews and in the start tab settings.
         */
        private const val TAB_LIVE = "canais"
        /**
         * Longest time the startup overlay waits for the first artwork before onHomeReady runs
         * anyway.
         */
        private const val STARTUP_WAIT_MS = 2_500L
        /**
         * How long each movie banner card stays before rotating.
         */
        private const val BANNER_INTERVAL_MS = 8_000L
        /**
         * How many short-EPG listings are asked for per channel.
         */
        private const val EPG_LIMIT = 6

        /**
         * Live TV has no entry: it uses the live container in the main layout.
         */
        private val GRID_LAYOUTS = mapOf(
            "filmes" to R.layout.layout_movies_grid,
            "series" to R.layout.layout_series_grid,
            "novelas" to R.layout.layout_novelas_grid,
            "anime" to R.layout.layout_anime_grid,
            "kids" to R.layout.layout_kids_grid,
            "futebol" to R.layout.layout_futebol_grid,
            "retro" to R.layout.layout_retro_grid
        )

        // Home tab key -> showcase database tab.
        private val SHOWCASE_TABS = mapOf(
            "filmes" to ShowcaseIndexer.TAB_MOVIES,
            "series" to ShowcaseIndexer.TAB_SERIES,
            "novelas" to ShowcaseIndexer.TAB_NOVELAS,
            "anime" to ShowcaseIndexer.TAB_ANIME,
            "kids" to ShowcaseIndexer.TAB_KIDS
        )
        /**
         * Tabs whose cards can also come from the series catalog when the showcase has none.
         */
        private val FALLBACK_TABS = setOf("series", "novelas", "anime")

        // As HomeArtworkPreloader.collect: media type and how many leading cards use a backdrop.
        private val MEDIA_TYPES = mapOf("filmes" to "movie", "series" to "tv", "novelas" to "tv", "anime" to "tv", "kids" to "movie")
        /**
         * A card whose index is below the count loads a backdrop; movies use backdrops for cards 0
         * to 3 and posters for the cinema cards 4 and 5.
         */
        private val BANNER_COUNTS = mapOf("filmes" to 4, "series" to 1, "novelas" to 1, "anime" to 0, "kids" to 1)

        // Card, image, title ids of each tab's card slots, in card order.
        private val CARD_SLOTS = mapOf(
            "filmes" to listOf(
                intArrayOf(R.id.card_banner, R.id.iv_banner, R.id.tv_banner_title),
                intArrayOf(R.id.card_cinema1, R.id.iv_cinema1, R.id.tv_cinema1_title),
                intArrayOf(R.id.card_cinema2, R.id.iv_cinema2, R.id.tv_cinema2_title)
            ),
            "series" to listOf(
                intArrayOf(R.id.card_series_banner, R.id.iv_series_banner, R.id.tv_series_banner_title),
                intArrayOf(R.id.card_series_globoplay, R.id.iv_series_globoplay, R.id.tv_series_globoplay_title),
                intArrayOf(R.id.card_series_novelas, R.id.iv_series_novelas, R.id.tv_series_novelas_title)
            ),
            "novelas" to listOf(
                intArrayOf(R.id.card_novelas_banner, R.id.iv_novelas_banner, R.id.tv_novelas_banner_title),
                intArrayOf(R.id.card_novelas_poster1, R.id.iv_novelas_poster1, R.id.tv_novelas_poster1_title),
                intArrayOf(R.id.card_novelas_poster2, R.id.iv_novelas_poster2, R.id.tv_novelas_poster2_title)
            ),
            "anime" to listOf(
                intArrayOf(R.id.card_anime1, R.id.iv_anime1, R.id.tv_anime1_title),
                intArrayOf(R.id.card_anime2, R.id.iv_anime2, R.id.tv_anime2_title),
                intArrayOf(R.id.card_anime3, R.id.iv_anime3, R.id.tv_anime3_title),
                intArrayOf(R.id.card_anime4, R.id.iv_anime4, R.id.tv_anime4_title),
                intArrayOf(R.id.card_anime5, R.id.iv_anime5, R.id.tv_anime5_title)
            ),
            "kids" to listOf(
                intArrayOf(R.id.card_kids_main, R.id.iv_kids_main, R.id.tv_kids_main_title),
                intArrayOf(R.id.card_kids_rect1, R.id.iv_kids_rect1, R.id.tv_kids_rect1_title),
                intArrayOf(R.id.card_kids_rect2, R.id.iv_kids_rect2, R.id.tv_kids_rect2_title),
                intArrayOf(R.id.card_kids_small2, R.id.iv_kids_small2, R.id.tv_kids_small2_title),
                intArrayOf(R.id.card_kids_small3, R.id.iv_kids_small3, R.id.tv_kids_small3_title),
                intArrayOf(R.id.card_kids_small4, R.id.iv_kids_small4, R.id.tv_kids_small4_title),
                intArrayOf(R.id.card_kids_small5, R.id.iv_kids_small5, R.id.tv_kids_small5_title)
            )
        )

        /**
         * The key's position in TAB_KEYS; any key not in it gives -1.
         */
        private fun tabId(key: String): Int = MainStartTabManager.TAB_KEYS.indexOf(key)
    }
}

/**
 * Recovery after a card's first image failed: one TMDB lookup per request (recoveryStarted is
 * shared by the holders of this request); a second failure only releases the view's tag.
 */
internal fun loadTmdbArtworkRecover(
    recoveryStarted: Ref.BooleanRef,
    imageView: ImageView,
    requestKey: String,
    activity: MainActivity,
    title: String,
    mediaType: String,
    preferBackdrop: Boolean
) {
    // The view now shows another request, or the activity is gone: this answer is dropped.
    if (imageView.tag != requestKey || activity.isFinishing || activity.isDestroyed) return
    // A failure after the lookup already ran ends the recovery: the tag is cleared and nothing
    // else is tried.
    if (recoveryStarted.element) {
        ClearArtworkTag(imageView, requestKey).invoke()
        return
    }
    // Set before resolving, so a failure of the looked-up image lands in the branch above.
    recoveryStarted.element = true
    // The callback checks the same request key before it sets the found image.
    TmdbArtworkResolver.resolve(activity, title, mediaType, preferBackdrop, ArtworkUrlCallback(activity, imageView, requestKey))
}
