/*
 * Checks the smaller rules the catalog jobs depend on, one at a time. It covers lenient reading
 * and cleaning of Xtream rows with a Gson round trip, when a saved cache counts as fresh, and the
 * discarding of results for an account that is not active. It also checks that the artwork preload
 * wait ends and how per-category VOD results merge onto a seed list. setUp fetches the panel
 * config only to learn the catalog dns, while user and pass are fixed.
 */
package com.galrebex

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the catalog jobs rest on: loose rows, cache freshness, stale accounts, merging. */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var repo: DataRepository
    private lateinit var dns: String
    /**
     * These are fixed credentials. The last test sends a different password to make every category
     * request fail.
     */
    private val user = "catalogo"
    private val pass = "cat2024"

    @Before
    fun setUp() {
        StandIns.ensureStarted()
        DataHolder.clearStreamingData()
        repo = UnitVApp.instance.repository
        var config: ConfigResponse? = null
        repo.getPanelConfig { config = it }
        Screens.waitUntil("config") { config != null }
        dns = DataHolder.catalogAccess!!.dns!!.trimEnd('/')
    }

    @After
    fun tearDown() = repo.clearCatalogSession(app)

    @Test
    fun looseRowsAreReadLenientlyAndTheDiskCacheReadsBackWhatItWrote() {
        // Each row tests one rule: a string or float id reads as an Int, while a non-numeric id
        // and a null row are dropped. The second id 12 is dropped as a duplicate. category_ids
        // arrives as a JSON string or as a mixed array whose null and nested entries are
        // discarded. backdrop_path arrives as an empty string or as an array with a blank entry.
        val json = """[{"name":null,"stream_id":"12","category_id":5,"category_ids":"[1, \"2\"]","backdrop_path":""},
            {"name":"sem id","stream_id":"abc"}, null, {"name":"dup","stream_id":12},
            {"name":"Filme","stream_id":7.0,"category_ids":[3,"4",null,[5]],"backdrop_path":["http://a/b,c.png"," "]}]"""
        val xtream = GsonBuilder().registerTypeAdapterFactory(XtreamListEnvelopeTypeAdapterFactory).create()
        val type = CatalogDiskCache.vodListType
        // cleanMovies runs after the lenient parse, so the assertions cover both the reading and
        // the cleaning.
        val rows = repo.cleanMovies(xtream.fromJson<List<VodStream>>(json, type))
        assertEquals(listOf(12, 7), rows.map { it.streamId })
        assertEquals("", rows[0].name)
        assertEquals("5", rows[0].categoryId)
        assertEquals(listOf("1", "2"), rows[0].categoryIds)
        assertEquals(emptyList<String>(), rows[0].backdropPath)
        assertEquals(listOf("3", "4"), rows[1].categoryIds)
        // The comma inside the URL does not split the entry; only the blank string is removed.
        assertEquals(listOf("http://a/b,c.png"), rows[1].backdropPath)
        // Read back with a plain Gson, the rows written with vodListType must equal the cleaned
        // rows.
        assertEquals(rows, Gson().fromJson<List<VodStream>>(Gson().toJson(rows, type), type))
        // Lists wrapped in an envelope read the same as plain arrays.
        val wrapped = """{"data":[{"category_id":1,"category_name":"Ação"}]}"""
        assertEquals(listOf(Category("1", "Ação")), xtream.fromJson<List<Category>>(wrapped, CatalogDiskCache.categoryListType))
    }

    @Test
    fun onlyACompleteSaveOfTheSameAccountAndRevisionIsFresh() {
        DataHolder.vodCategories = listOf(Category("1", "Ação"))
        DataHolder.seriesCategories = listOf(Category("10", "Séries"))
        DataHolder.allMovies = listOf(VodStream(name = "Filme", streamId = 1))
        DataHolder.allSeries = listOf(SeriesStream(name = "Série", seriesId = 2, cover = null))
        val key = repo.cacheAccountKey(dns, user, pass)
        // The last argument marks whether category membership is complete. With false, the catalog
        // is saved but counted as incomplete.
        repo.saveToCache(app, dns, user, pass, false)
        // The save is asynchronous, so the test waits until the account key appears on disk.
        Screens.waitUntil("partial save") { CatalogDiskCache.accountKey(app) == key }
        // An incomplete catalog is still shown from disk, but a refresh is due.
        assertTrue(CatalogDiskCache.hasCatalog(app, key))
        assertTrue(repo.isCacheRefreshDue(app, dns, user, pass))
        repo.saveToCache(app, dns, user, pass, true)
        Screens.waitUntil("complete save") { CatalogDiskCache.hasCompleteMembership(app) }
        assertFalse(repo.isCacheRefreshDue(app, dns, user, pass))
        // A different username gives a different account key, so the same save is not fresh for
        // that account.
        assertTrue(repo.isCacheRefreshDue(app, dns, "outro", pass))
        // Changing only the revision after a complete save is enough to make a refresh due again.
        DataHolder.catalogAccess = DataHolder.catalogAccess!!.copy(revision = "r9")
        assertTrue(repo.isCacheRefreshDue(app, dns, user, pass))
    }

    @Test
    fun theHomesWaitForItsFirstArtworkEndsWithThePreloadNotAtTheTimeout() {
        // Cancelling first means the wait below is ended by a preload started for this test.
        HomeArtworkPreloader.cancel()
        var done = false
        HomeArtworkPreloader.awaitPriority(app, 60_000) { done = true }
        Screens.waitUntil("preload") { done }
    }

    @Test
    fun resultsForAnAccountThatIsNoLongerActiveAreDropped() {
        // The active session belongs to another username, so the load for user is treated as stale
        // and answers with an empty list.
        repo.startCatalogSession(dns, "outro", pass)
        var movies: List<VodStream>? = null
        repo.loadVodStreams(dns, user, pass, "1") { movies = it }
        Screens.waitUntil("movies") { movies != null }
        assertEquals(emptyList<VodStream>(), movies)
        // A late login load of the old account leaves the lists and the cache alone.
        runBlocking {
            // The four lists are passed as already completed deferreds, so only the account check
            // decides whether they are applied.
            repo.loadCatalogForLogin(
                CompletableDeferred(listOf(VodStream(name = "Filme", streamId = 1))), CompletableDeferred(emptyList()),
                CompletableDeferred(listOf(Category("1", "Ação"))), CompletableDeferred(emptyList()),
                repo.cacheAccountKey(dns, user, pass), AtomicBoolean(false), app, dns, user, pass
            )
        }
        assertTrue(DataHolder.allMovies.isEmpty() && DataHolder.vodCategories.isEmpty())
        assertEquals(null, CatalogDiskCache.accountKey(app))
    }

    @Test
    fun categoryResultsMergeOntoTheSeedAndEachFailedCategoryIsReported() = runBlocking {
        val api = repo.getXtreamApi(dns)
        val categories = listOf(Category("1", "Ação"), Category("3", "Drama"))
        val seed = listOf(VodStream(name = "Semente", streamId = 112))
        var published = 0
        // Each listed category is requested, and its rows are merged by streamId onto the seed.
        // The lambda counts how often the merged list is published.
        val merged = repo.fetchVodSnapshot(api, user, pass, categories, seed, { published++ })
        // The seed keeps its own fields, gains the empty ones and both categories; order is first seen.
        val movie = merged.first()
        assertEquals("Semente", movie.name)
        assertTrue(movie.streamIcon!!.endsWith("m112.png"))
        assertEquals(listOf("1", "3"), CatalogMembership.categories(movie))
        // 112 comes from the seed and stays first. The others follow in the order they first
        // appear across categories 1 and 3.
        assertEquals(listOf(112, 101, 102, 103, 106, 107), merged.map { it.streamId })
        assertEquals(1, published)

        var failures = 0
        // With a wrong password every category fails, so the seed comes back unchanged and
        // onIncomplete is called once per category, twice here.
        assertEquals(seed, repo.fetchVodSnapshot(api, user, "errada", categories, seed, onIncomplete = { failures++ }))
        assertEquals(2, failures)
    }
}
