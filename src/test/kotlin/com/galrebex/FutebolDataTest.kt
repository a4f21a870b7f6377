/*
 * Tests the football screen's data loaders by calling FutebolActivity's private methods through
 * reflection, on an activity that is built but never created. For each mode the data goes through
 * fetchNet, then saveDb and loadDb through AppStateDatabase, then saveMemory and getMemory. Game
 * parsing and FootballCacheManager.preload are checked the same way.
 */
package com.galrebex

import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The football screen's loaders (network, memory, AppStateDatabase) and the home's preload, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FutebolDataTest {
    private lateinit var screen: FutebolActivity
    /**
     * This getter asks AppStateDatabase.get for the current application on each use.
     */
    private val db get() = AppStateDatabase.get(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        StandIns.ensureStarted()
        // Clearing the memory cache keeps lists saved by another test out of what getMemory
        // returns.
        FutMemCache.clear()
        // Not created: the licence guard would close it; its loaders are reached directly.
        screen = Robolectric.buildActivity(FutebolActivity::class.java).get()
    }

    /**
     * The first declared method with that name is taken regardless of parameter types.
     * getDeclaredMethods has no set order, so every name called here must not be overloaded.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> call(name: String, vararg args: Any?): T =
        FutebolActivity::class.java.declaredMethods.first { it.name == name }
            .apply { isAccessible = true }.invoke(screen, *args) as T

    @Test
    fun gameModesLoadFromNetworkThenServeFromDbAndMemory() {
        for (mode in listOf("today", "live", "tomorrow", "league:brasileirao")) {
            val fresh: List<Jogo>? = call("fetchNet", mode)
            assertTrue("$mode from stand-in", !fresh.isNullOrEmpty())
            assertTrue(fresh!!.all { !it.timeCasa.isNullOrBlank() && !it.timeFora.isNullOrBlank() })
            call<Any?>("saveDb", mode, fresh)
            // loadDb must return a list equal to the one saved, and getMemory must return the very
            // same instance.
            assertEquals("$mode through AppStateDatabase", fresh, call<List<Jogo>?>("loadDb", mode))
            call<Any?>("saveMemory", mode, fresh)
            assertSame(fresh, call("getMemory", mode))
        }
        // The league mode is stored under a key whose colon becomes an underscore.
        assertNotNull(db.getFootballCache("league_brasileirao"))
    }

    @Test
    fun tableLoadsAndFillsBothBrasileiraoSlots() {
        val rows: List<ClassificacaoItem> = call("fetchNet", "table:brasileirao")
        assertTrue(rows.isNotEmpty() && rows.all { !it.time.isNullOrBlank() && it.pontos != null })
        call<Any?>("saveDb", "table:brasileirao", rows)
        call<Any?>("saveMemory", "table:brasileirao", rows)
        // After saveMemory, the table list is held in FutMemCache.table as the same instance.
        assertSame(rows, FutMemCache.table)
        assertEquals(rows, call<List<ClassificacaoItem>>("loadDb", "table:brasileirao"))
    }

    @Test
    fun parseKeepsOnlyGamesWithBothTeamsOnce() {
        val a = Jogo(idEvento = "1", data = "2025-05-10", hora = "16:00", timeCasa = "A", timeFora = "B")
        // Game a appears twice, and its copy has a blank away team, so only one a should survive
        // parsing.
        val json = Gson().toJson(mapOf("hoje" to mapOf("jogos" to listOf(a, a, a.copy(idEvento = "2", timeFora = " ")))))
        assertEquals(listOf(a), call<List<Jogo>?>("parseJogosJson", json, "today"))
        // Text that is not JSON yields null rather than an empty list.
        assertNull(call<List<Jogo>?>("parseJogosJson", "not json", "today"))
    }

    @Test
    fun preloadWarmsTodayTomorrowAndTheTableForTheHome() {
        runBlocking { FootballCacheManager.preload(RuntimeEnvironment.getApplication()) }
        // preload must write four keys: today, tomorrow and both table keys. loadDb then reads two
        // of them back non-empty.
        for (key in listOf("today", "tomorrow", "table", "table_brasileirao")) {
            assertNotNull(key, db.getFootballCache(key))
        }
        assertTrue(call<List<Jogo>?>("loadDb", "today")!!.isNotEmpty())
        assertTrue(call<List<ClassificacaoItem>>("loadDb", "table:brasileirao").isNotEmpty())
    }
}
