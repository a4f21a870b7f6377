package com.galrebex

import android.content.Context
import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app's single source of panel and catalog data: the panel calls (config, logins, trial) and
 * the IPTV catalog (categories, movies, series, live channels) with its disk cache.
 */
class DataRepository(private val context: Context) {
    val TAG = "DataRepository"

    // ---------------------------------------------------------------- panel

    /** The panel takes the app token on every api.php call, as PanelPaymentClient sends it. */
    private val panelHttp by lazy {
        UnitVApp.instance.networkManager.apiOkHttpClient.newBuilder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("X-GalreBex-Token", PanelRuntimeConfig.apiToken(context))
                        .build()
                )
            }
            .build()
    }

    /** Built per call: the panel URL is an app setting that may change (PanelRuntimeConfig). */
    private fun panelApi(): PanelApiService = Retrofit.Builder()
        .baseUrl(PanelRuntimeConfig.panelUrl(context))
        .client(panelHttp)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PanelApiService::class.java)

    /** Applies the config to DataHolder before calling back, so callers read it from there. */
    fun getPanelConfig(mac: String = "", callback: (ConfigResponse?) -> Unit) {
        panelApi().getConfig(mac = mac).enqueue(object : Callback<ConfigResponse> {
            override fun onResponse(call: Call<ConfigResponse>, response: Response<ConfigResponse>) {
                val body = response.body()?.takeIf { response.isSuccessful }
                if (body != null) {
                    DataHolder.applyConfig(body)
                    BrandingAssetCache.saveCurrent(context)
                }
                callback(body)
            }

            override fun onFailure(call: Call<ConfigResponse>, t: Throwable) {
                Log.w(TAG, "get_config failed: ${t.message}")
                callback(null)
            }
        })
    }

    /** Client panel login; HTTP errors and network failures both reach the callback as null. */
    fun loginClient(mac: String, username: String, password: String, callback: (ClientLoginResponse?) -> Unit) {
        panelApi().clientLogin(mac = mac, username = username, password = password)
            .enqueue(ClientLoginCallback(callback))
    }

    /** Asks whether the panel has released this device; a released device gets a pair to log in with. */
    fun clientAutoLogin(mac: String, callback: (AutoLoginResponse?) -> Unit) {
        panelApi().clientAutoLogin(mac = mac).enqueue(AutoLoginCallback(callback))
    }

    fun requestTrial(mac: String, callback: (AutoLoginResponse?) -> Unit) {
        panelApi().requestTrial(mac = mac).enqueue(AutoLoginCallback(callback))
    }

    /** SyncTabsVisibilityCallback stores the tabs in DataHolder before calling back. */
    fun syncTabsVisibility(mac: String, callback: (TabsVisibility?) -> Unit) {
        panelApi().getTabsVisibility(mac = mac).enqueue(SyncTabsVisibilityCallback(callback))
    }

    /** Fire-and-forget: tells the panel what this device is playing. */
    fun presencePing(mac: String, contentTitle: String, contentType: String) {
        panelApi().presencePing(mac = mac, contentTitle = contentTitle, contentType = contentType)
            .enqueue(PresenceCallback())
    }

    /** Makes the catalog account of this login the active one (the catalog section does the work). */
    fun beginAuthenticatedCatalog(dns: String, user: String, pass: String) = startCatalogSession(dns, user, pass)

    /** Starts the catalog load while the app moves on to the splash. */
    fun warmUpCatalog(dns: String, user: String, pass: String) = loadCatalog(dns, user, pass)

    /** One-shot grant from LoginActivity: this client account has just been validated. */
    @Volatile private var splashHandoff: String? = null

    fun grantAuthenticatedSplashHandoff(user: String, pass: String) {
        splashHandoff = "$user\n$pass"
    }

    /** SplashActivity's side of the grant: true once, and only for the account it was given for. */
    @Synchronized
    fun consumeAuthenticatedSplashHandoff(user: String, pass: String): Boolean {
        val granted = splashHandoff == "$user\n$pass"
        splashHandoff = null
        return granted
    }

    /** Logout: forgets the saved login (else LoginActivity signs straight back in with it), the handoff and the session's catalog. */
    fun clearLocalSessionCache(context: Context) {
        context.getSharedPreferences("CLIENT_LOGIN_PREFS", Context.MODE_PRIVATE).edit().clear().apply()
        splashHandoff = null
        clearCatalogSession(context)
    }

    // ---------------------------------------------------------------- catalog

    /** cacheAccountKey of the catalog session; responses for any other account are dropped. */
    @Volatile var activeCatalogAccount: String? = null
    /** Account whose home is being built; LoadCatalogForLogin publishes only for it. */
    @Volatile var homeAccount: String? = null
    val homeMutex = Mutex()
    val silentRefreshMutex = Mutex()
    val categoryMergeMutex = Mutex()
    val mainHandler = Handler(Looper.getMainLooper())
    /** Home tabs as last indexed, read by the home through HomeCards. */
    val homeSnapshots = HomeShowcaseSnapshots<ShowcaseDatabase.ShowcaseCard>()

    private val catalogScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val xtreamApis = ConcurrentHashMap<String, XtreamApiService>()
    // Xtream panels wrap lists in envelopes or id-keyed objects; the factory reads them all.
    private val xtreamGson = GsonBuilder()
        .registerTypeAdapterFactory(XtreamListEnvelopeTypeAdapterFactory)
        .create()

    // Load state that SplashActivity follows through observeCatalogLoad.
    private val catalogLoadLock = Any()
    private var catalogJob: Job? = null
    private var silentRefreshJob: Job? = null
    private var catalogLoadAccount: String? = null
    @Volatile private var catalogReady = false
    @Volatile private var catalogStatus: String? = null
    private val statusListeners = mutableListOf<(String) -> Unit>()
    private val readyListeners = mutableListOf<(Boolean) -> Unit>()

    /** Hex SHA-256 of the normalised account, so no plain password lands in the cache meta. */
    fun cacheAccountKey(dns: String, user: String, pass: String): String {
        val raw = "${dns.trim().trimEnd('/').lowercase()}\n${user.trim()}\n${pass.trim()}"
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("", transform = AccountKeyByteFormatter)
    }

    fun getXtreamApi(dns: String): XtreamApiService {
        val base = "${dns.trim().trimEnd('/')}/"
        return xtreamApis.getOrPut(base) {
            Retrofit.Builder()
                .baseUrl(base)
                .client(UnitVApp.instance.networkManager.apiOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create(xtreamGson))
                .build()
                .create(XtreamApiService::class.java)
        }
    }

    /** Makes this account the catalog session; another account's data and home are dropped. */
    fun startCatalogSession(dns: String, user: String, pass: String) {
        val account = cacheAccountKey(dns, user, pass)
        if (activeCatalogAccount != account) {
            cancelCatalogLoad()
            DataHolder.clearStreamingData()
            homeSnapshots.clear()
        }
        activeCatalogAccount = account
        homeAccount = account
    }

    /**
     * Restores this account's disk cache at once, or loads the catalog from the server (the
     * low-RAM steps on a small device), then the live channels. Repeated calls for the same
     * account reuse the running or finished load.
     */
    fun loadCatalog(dns: String, user: String, pass: String) {
        val account = cacheAccountKey(dns, user, pass)
        if (activeCatalogAccount != account) startCatalogSession(dns, user, pass)
        synchronized(catalogLoadLock) {
            // A finished load that brought nothing (server down) is tried again at the next login.
            if (catalogLoadAccount == account &&
                (catalogJob?.isActive == true || (catalogReady && DataHolder.isDataLoaded))
            ) return
            catalogJob?.cancel()
            catalogLoadAccount = account
            catalogReady = false
            catalogJob = catalogScope.launch { runCatalogLoad(dns, user, pass, account) }
        }
    }

    fun isCatalogReady(): Boolean = catalogReady

    /** Status texts and the end of the load, both on the main thread; a finished load answers at once. */
    fun observeCatalogLoad(onStatus: (String) -> Unit, onReady: (Boolean) -> Unit) {
        synchronized(catalogLoadLock) {
            catalogStatus?.let { status -> mainHandler.post { onStatus(status) } }
            if (catalogReady) {
                val loaded = DataHolder.isDataLoaded
                mainHandler.post { onReady(loaded) }
                return
            }
            statusListeners.add(onStatus)
            readyListeners.add(onReady)
        }
    }

    /** Logout: forgets the account, its loads, the disk cache and every catalog list in memory. */
    fun clearCatalogSession(context: Context) {
        cancelCatalogLoad()
        activeCatalogAccount = null
        homeAccount = null
        CatalogDiskCache.clear(context)
        DataHolder.clearStreamingData()
        homeSnapshots.clear()
        DetailResponseCache.clear()
        HomeArtworkPreloader.cancel()
        HomeImageWarmup.cancel()
    }

    private fun cancelCatalogLoad() {
        synchronized(catalogLoadLock) {
            catalogJob?.cancel()
            catalogJob = null
            silentRefreshJob?.cancel()
            silentRefreshJob = null
            catalogLoadAccount = null
            catalogReady = false
            catalogStatus = null
            statusListeners.clear()
            readyListeners.clear()
        }
    }

    private fun postCatalogStatus(status: String) {
        val listeners = synchronized(catalogLoadLock) {
            catalogStatus = status
            statusListeners.toList()
        }
        if (listeners.isNotEmpty()) mainHandler.post { listeners.forEach { it(status) } }
    }

    private fun finishCatalogLoad(account: String) {
        val listeners = synchronized(catalogLoadLock) {
            if (catalogLoadAccount != account) return
            catalogReady = true
            statusListeners.clear()
            readyListeners.toList().also { readyListeners.clear() }
        }
        val loaded = DataHolder.isDataLoaded
        mainHandler.post { listeners.forEach { it(loaded) } }
    }

    private suspend fun runCatalogLoad(dns: String, user: String, pass: String, account: String) {
        var restored = false
        try {
            CatalogDiskCache.removeLegacyPrefsFile(context)
            restored = restoreCatalogFromDisk(context, dns, user, pass, account)
            if (!restored) {
                val api = getXtreamApi(dns)
                if (DeviceMemory.isLowRam(context)) {
                    loadCatalogLowRam(context, api, dns, user, pass, account)
                } else {
                    loadCatalogFromNetwork(context, api, dns, user, pass, account)
                }
            }
            postCatalogStatus("Carregando canais ao vivo...")
            val live = loadLiveCatalog(dns, user, pass)
            if (activeCatalogAccount == account) {
                if (live.first.isNotEmpty()) DataHolder.liveCategories = live.first
                if (live.second.isNotEmpty()) DataHolder.liveStreams = live.second
                DataHolder.isDataLoaded = DataHolder.allMovies.isNotEmpty() ||
                    DataHolder.allSeries.isNotEmpty() || DataHolder.liveStreams.isNotEmpty()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Falha carregando o catálogo", e)
        }
        finishCatalogLoad(account)
        // A restored catalog may be old: the refresh checks isCacheRefreshDue once the home is up.
        if (restored) synchronized(catalogLoadLock) {
            if (catalogLoadAccount != account) return
            silentRefreshJob = catalogScope.launch {
                SilentRefreshTask(
                    DeviceMemory.startupDelayMs(context, 15_000L, 45_000L),
                    this@DataRepository, context, dns, user, pass
                )()
            }
        }
    }

    private suspend fun restoreCatalogFromDisk(
        context: Context, dns: String, user: String, pass: String, account: String
    ): Boolean {
        if (!CatalogDiskCache.hasCatalog(context, account)) return false
        postCatalogStatus("Abrindo sua biblioteca...")
        val vodCategories = CatalogDiskCache.read<Category>(context, CatalogDiskCache.VOD_CATEGORIES, CatalogDiskCache.categoryListType)
        val seriesCategories = CatalogDiskCache.read<Category>(context, CatalogDiskCache.SERIES_CATEGORIES, CatalogDiskCache.categoryListType)
        val movies = CatalogDiskCache.read<VodStream>(context, CatalogDiskCache.VOD_STREAMS, CatalogDiskCache.vodListType)
        val series = CatalogDiskCache.read<SeriesStream>(context, CatalogDiskCache.SERIES_STREAMS, CatalogDiskCache.seriesListType)
        homeMutex.withLock {
            if (activeCatalogAccount != account) return false
            DataHolder.vodCategories = vodCategories
            DataHolder.seriesCategories = seriesCategories
            DataHolder.allMovies = movies
            DataHolder.allSeries = series
            DataHolder.catalogGeneration = maxOf(System.currentTimeMillis(), DataHolder.catalogGeneration + 1L)
            IndexAndPublishHomeTabs(context, this, dns, user, pass).run()
        }
        // Once the first covers are ready the tabs are published again for the home to redraw.
        HomeArtworkPreloader.start(context, ImageCatalogRefresh(this, dns, user, pass, null))
        return true
    }

    private suspend fun loadCatalogFromNetwork(
        context: Context, api: XtreamApiService, dns: String, user: String, pass: String, account: String
    ) = supervisorScope {
        // supervisorScope: one failed job ends up as an empty list in loadCatalogForLogin instead of
        // cancelling the others.
        postCatalogStatus("Carregando categorias...")
        val catalogIncomplete = AtomicBoolean(false)
        val vodCategoriesJob = async { VodCategoriesLoader(this@DataRepository, api, user, pass)(this) }
        val seriesCategoriesJob = async { SeriesCategoriesLoader(this@DataRepository, api, user, pass)(this) }
        val globalMoviesJob = async { fetchGlobalMovies(api, user, pass) }
        val globalSeriesJob = async { fetchGlobalSeries(api, user, pass) }
        val moviesJob = async {
            fetchMoviesCatalog(globalMoviesJob, account, api, user, pass, vodCategoriesJob, catalogIncomplete)
        }
        val seriesJob = async {
            SeriesSnapshotLoader(
                globalSeriesJob, this@DataRepository, account, api, user, pass,
                seriesCategoriesJob, catalogIncomplete
            )(this)
        }
        postCatalogStatus("Baixando filmes e séries...")
        loadCatalogForLogin(
            moviesJob, seriesJob, vodCategoriesJob, seriesCategoriesJob,
            account, catalogIncomplete, context, dns, user, pass
        )
    }

    private suspend fun loadCatalogLowRam(
        context: Context, api: XtreamApiService, dns: String, user: String, pass: String, account: String
    ) {
        val incomplete = Ref.BooleanRef()
        lowRamCatalogLoginTask({ postCatalogStatus(it) }, api, user, pass, incomplete)
        homeMutex.withLock {
            if (activeCatalogAccount != account || homeAccount != account) return
            DataHolder.catalogGeneration = System.currentTimeMillis()
            try {
                IndexAndPublishHomeTabs(context, this, dns, user, pass).run()
                HomeArtworkPreloader.start(context)
            } catch (t: Throwable) {
                Log.e(TAG, "Não atualizou vitrines (pouca memória)", t)
            }
            if (incomplete.element) CatalogDiskCache.invalidateMembership(context)
            val complete = !incomplete.element &&
                DataHolder.vodCategories.isNotEmpty() && DataHolder.seriesCategories.isNotEmpty() &&
                DataHolder.allMovies.isNotEmpty() && DataHolder.allSeries.isNotEmpty()
            saveToCache(context, dns, user, pass, complete)
        }
    }

    /** Live categories, then their channels category by category (LiveStreamPageCallback chain). */
    private suspend fun loadLiveCatalog(dns: String, user: String, pass: String): Pair<List<Category>, List<LiveStream>> {
        val api = getXtreamApi(dns)
        val categories = LowRamCategoriesLoader(this, api, user, pass)()
        if (categories.isEmpty()) return categories to emptyList()
        val streams = suspendCancellableCoroutine { cont ->
            loadLiveStreamsByCategoryAggregateNext(
                categories, LinkedHashMap(), this, api, user, pass, { cont.resume(it) }, 0
            )
        }
        return categories to streams
    }

    fun saveToCache(context: Context, dns: String, user: String, pass: String, complete: Boolean) {
        CatalogDiskCache.saveAsync(
            context,
            account = cacheAccountKey(dns, user, pass),
            vodCategories = DataHolder.vodCategories,
            seriesCategories = DataHolder.seriesCategories,
            movies = DataHolder.allMovies,
            series = DataHolder.allSeries,
            markFresh = complete,
            revision = DataHolder.catalogAccess?.revision.orEmpty()
        )
    }

    /** Publishes the indexed SQLite tabs for the home; plain function, the refresh runnables call it. */
    fun publishHomeTabs(context: Context, account: String) {
        val db = ShowcaseDatabase.get(context)
        val tabs = listOf(
            ShowcaseIndexer.TAB_MOVIES, ShowcaseIndexer.TAB_SERIES, ShowcaseIndexer.TAB_NOVELAS,
            ShowcaseIndexer.TAB_ANIME, ShowcaseIndexer.TAB_KIDS
        ).associateWith { db.loadTab(it) }
        homeSnapshots.publish(account, DataHolder.catalogGeneration, db.changeVersion(), tabs)
    }

    /**
     * True when the saved catalog belongs to another account, was saved incomplete, is older than
     * the panel's refresh_hours (with auto_refresh on), or the panel's catalog revision moved on.
     */
    fun isCacheRefreshDue(context: Context, dns: String, user: String, pass: String): Boolean {
        if (CatalogDiskCache.accountKey(context) != cacheAccountKey(dns, user, pass)) return true
        if (!CatalogDiskCache.hasCompleteMembership(context)) return true
        val access = DataHolder.catalogAccess ?: CatalogAccess()
        val revision = access.revision.orEmpty()
        if (revision.isNotBlank() && revision != CatalogDiskCache.revision(context)) return true
        if (!access.autoRefreshEnabled()) return false
        val age = System.currentTimeMillis() - CatalogDiskCache.updatedAt(context)
        return age >= access.refreshHoursSafe() * 3_600_000L
    }

    /** Fetches the whole catalog again in the background and swaps it in if the account is still active. */
    suspend fun refreshCacheSilently(dns: String, user: String, pass: String) {
        val account = cacheAccountKey(dns, user, pass)
        if (activeCatalogAccount != account) return
        val api = getXtreamApi(dns)
        val incomplete = AtomicBoolean(false)
        val (vodCategories, seriesCategories) = coroutineScope {
            fetchVodAndSeries(this@DataRepository, api, user, pass, 3) { _, _ -> }
        }
        val (movies, series) = coroutineScope {
            CatalogFetchBlock(this@DataRepository, api, user, pass, vodCategories, incomplete, seriesCategories).run(this)
        }
        homeMutex.withLock {
            if (activeCatalogAccount != account) return
            // The refreshed movies and series may name categories the saved lists don't have yet.
            if (vodCategories.isNotEmpty()) DataHolder.vodCategories = vodCategories
            if (seriesCategories.isNotEmpty()) DataHolder.seriesCategories = seriesCategories
            if (movies.isNotEmpty()) DataHolder.allMovies = movies
            if (series.isNotEmpty()) DataHolder.allSeries = series
            DataHolder.catalogGeneration = maxOf(System.currentTimeMillis(), DataHolder.catalogGeneration + 1L)
            try {
                ShowcaseIndexer.indexAll(context)
                RefreshCacheTask(this, context, dns, user, pass)()
            } catch (t: Throwable) {
                Log.e(TAG, "Não atualizou vitrines após atualização silenciosa", t)
            }
            if (incomplete.get()) CatalogDiskCache.invalidateMembership(context)
            val complete = !incomplete.get() && movies.isNotEmpty() && series.isNotEmpty() &&
                DataHolder.vodCategories.isNotEmpty() && DataHolder.seriesCategories.isNotEmpty()
            saveToCache(context, dns, user, pass, complete)
        }
    }

    /** Runs a category request; blank ids dropped, a missing name becomes "", empty on any failure. */
    suspend fun fetchCategories(request: suspend () -> Response<List<Category>>): List<Category> = try {
        val response = request()
        if (!response.isSuccessful) {
            Log.w(TAG, "Categorias HTTP ${response.code()}")
            emptyList()
        } else {
            @Suppress("UNCHECKED_CAST")
            (response.body().orEmpty() as List<Category?>).filterNotNull()
                .filter { !(it.categoryId as String?).isNullOrBlank() }
                .map { if ((it.categoryName as String?) == null) Category(it.categoryId, "", it.parentId, it.display_name) else it }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "Categorias: ${e.message}")
        emptyList()
    }

    suspend fun fetchGlobalMovies(api: XtreamApiService, user: String, pass: String): List<VodStream> = try {
        val response = api.getVodStreamsSuspend(user, pass)
        if (response.isSuccessful) cleanMovies(response.body()) else emptyList()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "Filmes (lista global): ${e.message}")
        emptyList()
    }

    suspend fun fetchGlobalSeries(api: XtreamApiService, user: String, pass: String): List<SeriesStream> = try {
        val response = api.getSeriesSuspend(user, pass)
        if (response.isSuccessful) cleanSeries(response.body()) else emptyList()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "Séries (lista global): ${e.message}")
        emptyList()
    }

    /** Drops null rows and ids <= 0, keeps the first of each id; Gson may leave a missing name null. */
    fun cleanMovies(items: List<VodStream>?): List<VodStream> {
        @Suppress("UNCHECKED_CAST")
        return (items.orEmpty() as List<VodStream?>).filterNotNull()
            .filter { it.streamId > 0 }
            .distinctBy { it.streamId }
            .map { if ((it.name as String?) == null) it.copy(name = "") else it }
    }

    fun cleanSeries(items: List<SeriesStream>?): List<SeriesStream> {
        @Suppress("UNCHECKED_CAST")
        return (items.orEmpty() as List<SeriesStream?>).filterNotNull()
            .filter { it.seriesId > 0 }
            .distinctBy { it.seriesId }
            .map { if ((it.name as String?) == null) it.copy(name = "") else it }
    }

    private fun snapshotBatchSize(lowRam: Boolean) = if (lowRam) 2 else 8

    /**
     * Every category's movies, fetched in parallel batches and merged onto [existingSnapshot] with
     * CatalogMembership; [publishSnapshot] gets the merged list after each batch and [onIncomplete]
     * is called once per failed category.
     */
    suspend fun fetchVodSnapshot(
        api: XtreamApiService,
        user: String,
        pass: String,
        categories: List<Category>,
        existingSnapshot: List<VodStream> = emptyList(),
        publishSnapshot: ((List<VodStream>) -> Unit)? = null,
        onIncomplete: (() -> Unit)? = null
    ): List<VodStream> {
        val accumulator = CatalogMembership.MovieAccumulator(existingSnapshot)
        val lowRam = DeviceMemory.isLowRam(context)
        categoryIds(categories).chunked(snapshotBatchSize(lowRam)).forEach { batch ->
            fetchVodSnapshotResults(batch, api, user, pass, this, onIncomplete)
                .forEach { (categoryId, movies) -> accumulator.add(categoryId, movies) }
            publishSnapshot?.invoke(accumulator.snapshot())
        }
        return accumulator.snapshot()
    }

    /**
     * Series twin of [fetchVodSnapshot]. With [prioritizeFavoriteCategories] the novela and anime
     * categories, which the home tabs show, are fetched first.
     */
    suspend fun fetchSeriesSnapshot(
        api: XtreamApiService,
        user: String,
        pass: String,
        categories: List<Category>,
        existingSnapshot: List<SeriesStream> = emptyList(),
        publishSnapshot: ((List<SeriesStream>) -> Unit)? = null,
        onIncomplete: (() -> Unit)? = null,
        prioritizeFavoriteCategories: Boolean = false,
        useLowRamMode: Boolean = DeviceMemory.isLowRam(context)
    ): List<SeriesStream> {
        val ordered = if (prioritizeFavoriteCategories) {
            val favourites = CategoryNameUtils.novelaSeriesCategoryIds(categories) +
                CategoryNameUtils.animeSeriesCategoryIds(categories)
            categories.sortedBy { if (it.categoryId.trim() in favourites) 0 else 1 }
        } else categories
        val accumulator = CatalogMembership.SeriesAccumulator(existingSnapshot)
        categoryIds(ordered).chunked(snapshotBatchSize(useLowRamMode)).forEach { batch ->
            coroutineScope { SeriesBatchFetch(batch, api, user, pass, this@DataRepository, onIncomplete).fetch(this) }
                .forEach { (categoryId, series) -> accumulator.add(categoryId, series) }
            publishSnapshot?.invoke(accumulator.snapshot())
        }
        return accumulator.snapshot()
    }

    private fun categoryIds(categories: List<Category>): List<String> =
        categories.map { it.categoryId.trim() }.filter { it.isNotEmpty() && it != "0" }.distinct()

    /** Movies of one category ("0" = all) on demand; the callback always comes, empty on failure. */
    fun loadVodStreams(dns: String, user: String, pass: String, categoryId: String, callback: (List<VodStream>) -> Unit) {
        val requestAccount = cacheAccountKey(dns, user, pass)
        getXtreamApi(dns).getVodStreams(user, pass, categoryId = categoryId.takeIf { it != "0" })
            .enqueue(object : Callback<List<VodStream>> {
                override fun onResponse(call: Call<List<VodStream>>, response: Response<List<VodStream>>) {
                    val body = if (response.isSuccessful) response.body().orEmpty() else emptyList()
                    catalogScope.launch {
                        try {
                            VodStreamMerge(this@DataRepository, body, categoryId, requestAccount, dns, user, pass, callback)()
                        } catch (e: Exception) {
                            Log.w(TAG, "Filmes category_id=$categoryId: ${e.message}")
                            mainHandler.post { callback(emptyList()) }
                        }
                    }
                }

                override fun onFailure(call: Call<List<VodStream>>, t: Throwable) {
                    mainHandler.post { callback(emptyList()) }
                }
            })
    }

    /** Series of one category ("0" = all) on demand; the callback always comes, empty on failure. */
    fun loadSeries(dns: String, user: String, pass: String, categoryId: String, callback: (List<SeriesStream>) -> Unit) {
        val requestAccount = cacheAccountKey(dns, user, pass)
        getXtreamApi(dns).getSeries(user, pass, categoryId = categoryId.takeIf { it != "0" })
            .enqueue(object : Callback<List<SeriesStream>> {
                override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                    val body = if (response.isSuccessful) response.body().orEmpty() else emptyList()
                    catalogScope.launch {
                        try {
                            loadSeriesOnResponse(body, categoryId, requestAccount, dns, user, pass, callback)
                        } catch (e: Exception) {
                            Log.w(TAG, "Séries category_id=$categoryId: ${e.message}")
                            mainHandler.post { callback(emptyList()) }
                        }
                    }
                }

                override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
                    mainHandler.post { callback(emptyList()) }
                }
            })
    }

    // Low-RAM steps of lowRamCatalogLoginTask, each one of the existing loaders.
    suspend fun lowRamVodCategoriesTask(service: XtreamApiService, user: String, pass: String): List<Category> =
        fetchCategories(request = { LowRamVodCategoriesRequest(service, user, pass)() })

    suspend fun lowRamSeriesCategoriesTask(service: XtreamApiService, user: String, pass: String): List<Category> =
        LowRamSeriesCategoriesLoader(this, service, user, pass)()

    suspend fun lowRamMoviesTask(service: XtreamApiService, user: String, pass: String): List<VodStream> =
        LowRamMoviesLoader(this, service, user, pass)()

    suspend fun lowRamSeriesTask(service: XtreamApiService, user: String, pass: String): List<SeriesStream> =
        LowRamSeriesLoader(this, service, user, pass)()

    suspend fun lowRamMoviesFallbackTask(service: XtreamApiService, user: String, pass: String, incomplete: Ref.BooleanRef) =
        LowRamVodSnapshotLoader(this, service, user, pass, incomplete)()

    companion object {
        /** Series category by category (SeriesStepCallback); at the end merges into DataHolder. */
        fun aggregateSeriesPerCategoryStep(
            categories: List<Category>,
            chunks: MutableList<Pair<String, List<SeriesStream>>>,
            repository: DataRepository,
            dns: String,
            user: String,
            pass: String,
            main: Handler,
            onDone: () -> Unit,
            api: XtreamApiService,
            index: Int
        ) {
            if (index >= categories.size) {
                if (chunks.isNotEmpty() &&
                    repository.activeCatalogAccount == repository.cacheAccountKey(dns, user, pass)
                ) {
                    DataHolder.allSeries = CatalogMembership.mergeSeries(DataHolder.allSeries, chunks)
                    DataHolder.catalogGeneration = maxOf(System.currentTimeMillis(), DataHolder.catalogGeneration + 1L)
                    repository.saveToCache(UnitVApp.instance.applicationContext, dns, user, pass, false)
                }
                main.post(onDone)
                return
            }
            val catId = categories[index].categoryId
            api.getSeries(user, pass, categoryId = catId).enqueue(
                SeriesStepCallback(chunks, catId, repository, index, categories, dns, user, pass, main, onDone, api)
            )
        }

        /** Live channels category by category (LiveStreamPageCallback); the merged list goes to callback. */
        fun loadLiveStreamsByCategoryAggregateNext(
            categories: List<Category>,
            merged: LinkedHashMap<Int, LiveStream>,
            repository: DataRepository,
            api: XtreamApiService,
            user: String,
            pass: String,
            callback: (List<LiveStream>) -> Unit,
            index: Int
        ) {
            if (index >= categories.size) {
                callback(merged.values.toList())
                return
            }
            api.getLiveStreams(user, pass, categoryId = categories[index].categoryId).enqueue(
                LiveStreamPageCallback(index, merged, categories, repository, api, user, pass, callback)
            )
        }
    }
}
