/*
 * Calls RetroApiClient against the local games server and checks what its callbacks receive, plus
 * the retroPlatformKey mapping from platform names. await turns each callback call into a blocking
 * one: it stores the Result the callback gets and polls with Screens.waitUntil until it is set.
 * page wraps getGamesPage with a default limit of 28 and throws on failure. The paging test
 * compares one full page against pages of two.
 */
package com.galrebex

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The games API client against the stand-in (platforms, pages, search, a game, ROM downloads) and the platform keys. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RetroApiClientTest {
    /**
     * Lazy, so the client is built from the application only once a test runs under Robolectric.
     */
    private val api by lazy { RetroApiClient(RuntimeEnvironment.getApplication()) }

    @Before
    fun setUp() = StandIns.ensureStarted()

    private fun <T> await(what: String, start: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        start { result = it }
        // Fails with the given label if the callback never arrives within the wait.
        Screens.waitUntil(what) { result != null }
        return result!!
    }

    private fun page(platform: String?, search: String?, page: Int, limit: Int = 28) =
        await<RetroGamesPage>("page $page") { api.getGamesPage(platform, search, page, limit, it) }.getOrThrow()

    @Test
    fun platformsCoverTheFourSupportedKeys() {
        val platforms = await<List<RetroPlatform>>("platforms") { api.getPlatforms(it) }.getOrThrow()
        // mapNotNull drops platforms with no key, so the set must be exactly these four.
        assertEquals(setOf("ps1", "snes", "gba", "megadrive"), platforms.mapNotNull { retroPlatformKey(it.slug) }.toSet())
        assertTrue(platforms.all { it.name.isNotBlank() && it.gameCount >= 0 })
    }

    @Test
    fun gamesArePagedByPlatformAndSearched() {
        val all = page("snes", null, 1)
        val first = page("snes", null, 1, limit = 2)
        val second = page("snes", null, 2, limit = 2)
        // hasNext false and size equal to total mean the whole platform fits in one page of 28.
        assertTrue(all.total > 2 && !all.hasNext && all.games.size == all.total)
        assertEquals(2, first.games.size)
        // totalPages rounds up: a total of 5 with limit 2 gives (5 + 1) / 2 = 3.
        assertTrue(first.hasNext && first.totalPages == (all.total + 1) / 2)
        // Pages 1 and 2 of size two must give the same first four slugs, in order, as the full
        // page.
        assertEquals(all.games.take(4).map { it.slug }, (first.games + second.games).map { it.slug })
        assertTrue(all.games.all { retroPlatformKey(it.platform) == "snes" })

        val wanted = all.games.last()
        // The search is sent in upper case, so matching must ignore case.
        val found = page(null, wanted.title.uppercase(), 1).games
        assertTrue(found.isNotEmpty() && found.all { it.title.contains(wanted.title, ignoreCase = true) })
        assertTrue(wanted.slug in found.map { it.slug })
    }

    @Test
    fun gameDetailsThenRomDownloadWithProgress() {
        val slug = page("snes", null, 1).games.first().slug
        val game = await<RetroGame>("game") { api.getGame(slug, it) }.getOrThrow()
        assertEquals(slug, game.slug)
        assertTrue(game.title.isNotBlank() && game.platform.isSupportedRetroPlatform())
        // The URL must start with the expected API prefix and have no doubled slash where base and
        // path join.
        assertTrue(game.downloadUrl, game.downloadUrl.startsWith("https://games-api.example/") && "example//" !in game.downloadUrl)

        // Each progress call adds a pair of bytes read so far and the total.
        val progress = mutableListOf<Pair<Long, Long>>()
        val rom = await<java.io.File>("download") { done ->
            api.downloadRom(game, onProgress = { read, total -> progress += read to total }, onResult = done)
        }.getOrThrow()
        assertTrue(rom.isFile && rom.length() > 16)
        // The last progress call reports both numbers equal to the saved file's size.
        assertEquals(rom.length() to rom.length(), progress.last())
        // One folder per game (hex of its SHA-256) and a file name kept readable.
        assertTrue(rom.parentFile!!.name.matches(Regex("[0-9a-f]{64}")))
        assertFalse(rom.name, rom.name.startsWith("_"))
        // The temporary .part file is gone once the download completes.
        assertFalse(java.io.File(rom.path + ".part").exists())
    }

    @Test
    fun failedDownloadReportsTheServerError() {
        // An unknown slug makes the server answer 404, and that code must appear in the error
        // message.
        val missing = RetroGame(slug = "nao-existe", platform = "snes", downloadUrl = "https://games-api.example/api/games/nao-existe/download")
        val error = await<java.io.File>("failed download") { api.downloadRom(missing, onResult = it) }.exceptionOrNull()
        assertTrue(error?.message.orEmpty(), error?.message.orEmpty().contains("404"))
        // A game with no download URL fails with the fixed message below.
        val noUrl = await<java.io.File>("no url") { api.downloadRom(RetroGame(slug = "x"), onResult = it) }.exceptionOrNull()
        assertEquals("ROM indisponível para este jogo", noUrl?.message)
    }

    @Test
    fun platformKeysFromNamesSlugsAndShortNames() {
        // A null expectation means the name must map to no key, as for "PlayStation 2" or
        // "snes9x".
        val cases = mapOf(
            "PlayStation" to "ps1", "Sony PlayStation 1" to "ps1", "PSX" to "ps1", "PlayStation 2" to null,
            "Super Nintendo" to "snes", "SNES" to "snes", "Nintendo SNES" to "snes", "snes9x" to null,
            "Game Boy Advance" to "gba", "GBC" to "gba", "Game Boy" to "gba",
            "Mega Drive" to "megadrive", "Sega Genesis" to "megadrive", "Nintendo 64" to null, "" to null
        )
        for ((name, key) in cases) assertEquals(name, key, retroPlatformKey(name))
        // Surrounding spaces and an accent are accepted.
        assertTrue("  Súper Nintendo ".isSupportedRetroPlatform())
        assertNull(retroPlatformKey("Atari 2600"))
    }
}
