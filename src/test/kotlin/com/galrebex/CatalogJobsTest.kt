/*
 * Runs DataRepository's catalog jobs end to end under Robolectric. Each test first asks for the
 * panel config and takes the catalog account that DataHolder.catalogAccess then holds. Logging in
 * starts a session, subscribes to the load progress and loads the catalog, in that order. The
 * assertions read DataHolder's lists, the home snapshots, ShowcaseDatabase, CatalogDiskCache and
 * ContentDetailStore. tearDown clears the session and empties DeviceMemory's cached low-RAM flags,
 * so neither carries over to the next test.
 */
package com.galrebex

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The catalog jobs of issue 4, through DataRepository against the IPTV stand-in. */
@RunWith(RobolectricTestRunner::class)
class CatalogJobsTest {
    /**
     * This is a getter, so every use reads the application Robolectric built for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var repo: DataRepository
    /**
     * The same trimmed dns, user and pass go to every repository call, so the cacheAccountKey
     * computed here matches the key the loads used.
     */
    private lateinit var dns: String
    private lateinit var user: String
    private lateinit var pass: String

    @Before
    fun setUp() {
        StandIns.ensureStarted()
        // DataHolder is process-wide state, and clearing it first keeps lists from an earlier test
        // out of the counts asserted below.
        DataHolder.clearStreamingData()
        repo = UnitVApp.instance.repository
        // The catalog account is the one the panel's config hands over, as at login.
        var config: ConfigResponse? = null
        // getPanelConfig answers through a callback, so the test polls until it has run. The line
        // after the poll relies on that run having filled DataHolder.catalogAccess.
        repo.getPanelConfig { config = it }
        Screens.waitUntil("config") { config != null }
        val access = DataHolder.catalogAccess!!
        dns = access.dns!!.trimEnd('/')
        user = access.username!!
        pass = access.password!!
        // This forces the normal load path. aLowRamDeviceLoadsByTheSequentialSteps switches to the
        // low-RAM path itself.
        lowRam(false)
    }

    @After
    fun tearDown() {
        repo.clearCatalogSession(app)
        // Passing null empties both cached fields, undoing whatever this test stored there.
        lowRam(null)
    }

    /** DeviceMemory keeps its answer for the process; Robolectric's 16 MB heap class reads as low RAM. */
    private fun lowRam(on: Boolean?) = listOf("cachedLowRam", "cachedVeryLowRam").forEach {
        // Both fields are static, since set is called with a null receiver, and they hold a
        // Boolean?, so true, false and null are all stored as given.
        DeviceMemory::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, on)
    }

    private fun login(repository: DataRepository = repo): List<String> {
        val statuses = mutableListOf<String>()
        var ready: Boolean? = null
        // Starting the session first makes this account the active one, so the load's results are
        // not dropped. The observer is attached before loadCatalog, so statuses holds the load's
        // first message.
        repository.startCatalogSession(dns, user, pass)
        repository.observeCatalogLoad({ statuses += it }, { ready = it })
        repository.loadCatalog(dns, user, pass)
        // ready stays null until the load reports its outcome, and a false outcome fails the
        // assertion that follows.
        Screens.waitUntil("catalog", 60_000) { ready != null }
        assertTrue(ready!!)
        return statuses
    }

    /**
     * first throws if no loaded movie has this id, which fails the test at that point.
     */
    private fun movie(id: Int) = DataHolder.allMovies.first { it.streamId == id }

    @Test
    fun afterLoginTheWholeCatalogLoadsIndexesAndPublishesTheHome() {
        // The generation is captured before login, so the later comparison proves that the load
        // advanced it.
        val generation = DataHolder.catalogGeneration
        val statuses = login()
        assertEquals(listOf("Carregando categorias...", "Baixando filmes e séries...", "Carregando canais ao vivo..."), statuses)
        assertEquals(6, DataHolder.vodCategories.size)
        assertEquals(4, DataHolder.seriesCategories.size)
        assertEquals(12, DataHolder.allMovies.size)
        assertEquals(7, DataHolder.allSeries.size)
        assertEquals(3, DataHolder.liveCategories.size)
        assertEquals(6, DataHolder.liveStreams.size)
        // Per-category results are merged: a movie of two categories carries both.
        assertEquals(listOf("1", "3"), CatalogMembership.categories(movie(112)))
        assertTrue(DataHolder.catalogGeneration > generation)
        // The home snapshot is looked up by the account key the cache uses, and its movie tab must
        // equal what ShowcaseDatabase stored for that tab.
        val home = repo.homeSnapshots.latestFor(repo.cacheAccountKey(dns, user, pass))!!
        assertEquals(ShowcaseDatabase.get(app).loadTab(ShowcaseIndexer.TAB_MOVIES), home.cards(ShowcaseIndexer.TAB_MOVIES))
        assertTrue(home.cards(ShowcaseIndexer.TAB_MOVIES).isNotEmpty())
        // The adult category never reaches a home tab.
        assertTrue(home.tabs.values.flatten().none { it.itemId == 111 })
    }

    @Test
    fun theSavedCatalogIsRestoredAtTheNextStartThenRefreshedWhenDue() {
        login()
        val key = repo.cacheAccountKey(dns, user, pass)
        // The saves may finish after the load reports ready, so the test waits for both the
        // catalog and the complete membership to reach disk before simulating a restart.
        Screens.waitUntil("cache saved") { CatalogDiskCache.hasCatalog(app, key) && CatalogDiskCache.hasCompleteMembership(app) }
        // A new start: memory empty, a fresh repository, the same account.
        DataHolder.clearStreamingData()
        // A second DataRepository, with DataHolder emptied, reads from the disk cache first, which
        // the first status message shows.
        val next = DataRepository(app)
        val statuses = next.let { login(it) }
        assertEquals("Abrindo sua biblioteca...", statuses.first())
        assertEquals(12, DataHolder.allMovies.size)
        // The catalog was just restored from a complete save of the same account and revision, so
        // no refresh is due.
        assertFalse(next.isCacheRefreshDue(app, dns, user, pass))

        // The panel's catalog revision moved on (a category was added since the save): the silent
        // refresh fetches it, categories included, and saves it fresh.
        DataHolder.vodCategories = DataHolder.vodCategories.take(5)
        // The new revision in catalogAccess no longer matches the one saved on disk, and that
        // mismatch is what makes a refresh due.
        DataHolder.catalogAccess = DataHolder.catalogAccess!!.copy(revision = "r2")
        assertTrue(next.isCacheRefreshDue(app, dns, user, pass))
        // runBlocking runs the task's invoke to completion on the test thread.
        kotlinx.coroutines.runBlocking { SilentRefreshTask(0, next, app, dns, user, pass)() }
        // This waits until the save has recorded the new revision, after which a refresh is no
        // longer due.
        Screens.waitUntil("refreshed cache") { CatalogDiskCache.revision(app) == "r2" }
        assertFalse(next.isCacheRefreshDue(app, dns, user, pass))
        assertEquals(12, DataHolder.allMovies.size)
        assertEquals(6, DataHolder.vodCategories.size)
        next.clearCatalogSession(app)
    }

    @Test
    fun aLowRamDeviceLoadsByTheSequentialSteps() {
        // Forcing low RAM switches the load to six sequential steps. The result must still match
        // the normal path, including both categories of movie 112.
        lowRam(true)
        val statuses = login()
        assertEquals(
            listOf(
                "Preparando categorias...", "Baixando filmes para a biblioteca...",
                "Baixando séries para a biblioteca...", "Completando categorias dos filmes...",
                "Completando categorias das séries...", "Carregando canais ao vivo..."
            ),
            statuses
        )
        assertEquals(12, DataHolder.allMovies.size)
        assertEquals(7, DataHolder.allSeries.size)
        assertEquals(listOf("1", "3"), CatalogMembership.categories(movie(112)))
    }

    @Test
    fun aCategoryIsFetchedOnDemandAndTheCallbackAlwaysComes() {
        // Only a session is started, with no full load, so after this fetch DataHolder.allMovies
        // holds exactly category 4's two movies.
        repo.startCatalogSession(dns, user, pass)
        var movies: List<VodStream>? = null
        repo.loadVodStreams(dns, user, pass, "4") { movies = it }
        Screens.waitUntil("movies") { movies != null }
        assertEquals(listOf(108, 109), movies!!.map { it.streamId })
        assertEquals(listOf(108, 109), DataHolder.allMovies.map { it.streamId })
        assertTrue(movies!!.all { "4" in CatalogMembership.categories(it) })

        var series: List<SeriesStream>? = null
        repo.loadSeries(dns, user, pass, "11") { series = it }
        Screens.waitUntil("series") { series != null }
        assertEquals(listOf("Amor em Vila Rica", "Herdeiros do Café"), series!!.map { it.name })

        // A server that cannot be reached still answers, with an empty list.
        var failed: List<VodStream>? = null
        // The loopback address on port 9 is expected to refuse the connection. The session is
        // moved to that address first, so the empty answer comes from the failure and not from the
        // stale-account rule.
        repo.startCatalogSession("http://127.0.0.1:9", user, pass)
        repo.loadVodStreams("http://127.0.0.1:9", user, pass, "1") { failed = it }
        Screens.waitUntil("failure callback") { failed != null }
        assertEquals(emptyList<VodStream>(), failed)
    }

    /**
     * This turns enqueueCached's callback into a blocking wait. onFailure rethrows the cause
     * wrapped in an AssertionError.
     */
    private fun <T> await(call: Call<T>): Response<T> {
        var response: Response<T>? = null
        call.enqueueCached(object : Callback<T> {
            override fun onResponse(call: Call<T>, r: Response<T>) { response = r }
            override fun onFailure(call: Call<T>, t: Throwable) = throw AssertionError(t)
        })
        Screens.waitUntil("details") { response != null }
        return response!!
    }

    @Test
    fun detailsComeThroughTheResponseCacheAndTheDetailStore() {
        val api = repo.getXtreamApi(dns)
        val info = await(api.getVodInfo(user, pass, "get_vod_info", 112)).body()!!
        assertEquals("mp4", info.movieData!!.containerExtension)
        assertTrue(info.info!!.plot!!.isNotBlank())
        // The same title again is answered from memory, without a request.
        val again = api.getVodInfo(user, pass, "get_vod_info", 112)
        assertEquals(info, await(again).body())
        assertFalse(again.isExecuted)

        val series = await(api.getSeriesInfo(user, pass, "get_series_info", 201)).body()!!
        // Series 201 has two seasons, holding 3 and 2 episodes in the map's iteration order.
        assertEquals(listOf(3, 2), series.episodes!!.values.map { it.size })

        val entry = ContentDetailStore.Entry("Missão no Deserto", null, info.info!!.plot!!, "2020", "", "", "")
        // The save and the load are both asynchronous. The test polls until the load callback has
        // run and then expects the saved entry back unchanged.
        ContentDetailStore.saveAsync(app, "movie", 112, entry)
        var stored: ContentDetailStore.Entry? = null
        ContentDetailStore.loadAsync(app, "movie", 112) { stored = it }
        Screens.waitUntil("stored detail") { stored != null }
        assertEquals(entry, stored)
    }

    @Test
    fun logoutClearsTheLocalSessionCache() {
        login()
        val key = repo.cacheAccountKey(dns, user, pass)
        Screens.waitUntil("cache saved") { CatalogDiskCache.hasCatalog(app, key) }
        // Logout must clear the active account, the disk cache's account key, the in-memory lists,
        // the home snapshot and the ready flag, and each one is checked below.
        repo.clearLocalSessionCache(app)
        assertNull(repo.activeCatalogAccount)
        assertNull(CatalogDiskCache.accountKey(app))
        assertTrue(DataHolder.allMovies.isEmpty() && DataHolder.liveStreams.isEmpty())
        assertNull(repo.homeSnapshots.latestFor(key))
        assertFalse(repo.isCatalogReady())
    }
}
