/*
 * Covers two ways of playing. One is the phone controller HTTP server handed out by
 * RetroWebControllerSession. The other is NativeGameScreen running a ROM downloaded through
 * RetroApiClient, with its native library found on java.library.path. http is a small client that
 * posts a form body when given one and reads the error stream for codes of 400 and up. find walks
 * the view tree, and centre draws a view into an ARGB bitmap to read its middle pixel, so the game
 * test can wait on the colours the core paints.
 */
package com.galrebex

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Playing: the phone controller server, and a downloaded ROM running on the stand-in native core. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RetroPlayTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Stops the controller session after each test so the next acquire does not reuse a server
     * from an earlier test.
     */
    @After
    fun tearDown() = RetroWebControllerSession.stop()

    private fun http(url: String, form: String? = null): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (form != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        // HttpURLConnection throws when inputStream is read for an error code, so those bodies
        // come from errorStream.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to stream.bufferedReader().readText()
    }

    @Test
    fun phonePadPressReachesTheGameListener() {
        val events = Collections.synchronizedList(mutableListOf<String>())
        val listener = object : RetroWebControllerServer.Listener {
            override fun onButton(player: Int, button: Int, pressed: Boolean) { events += "button $player $button $pressed" }
            override fun onAnalog(player: Int, stick: Int, x: Float, y: Float) { events += "stick $player $stick $x $y" }
        }
        // The !! fails the test if acquire returns no server.
        val server = RetroWebControllerSession.acquire(app, "Jogo de Teste", "ps1", listener)!!
        val base = "http://127.0.0.1:${server.port}"
        val page = http("$base/").second
        // The page shows the game title and, for ps1, labels button 0 with ✕.
        assertTrue(page.contains("Jogo de Teste") && page.contains("data-b=\"0\">✕"))

        // A form body and a query string are both accepted; pressed=1 arrives as true.
        assertEquals(200, http("$base/api/input", "player=1&button=8&pressed=1").first)
        assertEquals(200, http("$base/api/input?player=0&stick=0&x=0.5&y=-1").first)
        // Events arrive in request order, and y=-1 reaches the listener as the Float -1.0.
        assertEquals(listOf("button 1 8 true", "stick 0 0 0.5 -1.0"), events.toList())

        // A second game reuses the running server; the first game's listener no longer hears it.
        assertTrue(server === RetroWebControllerSession.acquire(app, "Outro", "snes", listener))
        RetroWebControllerSession.detach(listener)
        // After detach, input is refused with 409 instead of being passed on.
        assertEquals(409, http("$base/api/input", "button=3&pressed=1").first)
    }

    @Test
    fun downloadedRomRunsOnTheStandInCore() {
        StandIns.ensureStarted()
        val api = RetroApiClient(app)
        var rom: Result<File>? = null
        var game: RetroGame? = null
        // Page 1 with a limit of 1 gives one game to download.
        api.getGamesPage("snes", null, 1, 1) { page -> game = page.getOrThrow().games.first() }
        Screens.waitUntil("a game") { game != null }
        api.downloadRom(game!!) { rom = it }
        Screens.waitUntil("ROM") { rom != null }
        val romFile = rom!!.getOrThrow()

        // Robolectric leaves nativeLibraryDir unset; on a device it is the APK's extracted library folder.
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path").orEmpty().split(File.pathSeparator)
            .first { File(it, "libnative_retro_bridge.so").isFile }
        // The screen gets the local ROM path along with the game's title, slug and platform.
        val intent = Intent(app, NativeGameScreen::class.java)
            .putExtra("LOCAL_ROM_PATH", romFile.absolutePath).putExtra("ROM_NAME", game!!.title)
            .putExtra("ROM_SLUG", game!!.slug).putExtra("RETRO_PLATFORM", game!!.platform)
        val controller = Robolectric.buildActivity(NativeGameScreen::class.java, intent).setup()
        val screen = controller.get()
        // The latest toast is put in the message, so a failure shows why the screen closed.
        assertFalse("closed: " + ShadowToast.getTextOfLatestToast(), screen.isFinishing)
        val surface = find(screen.window.decorView) { it is NativeRetroSurfaceView }!!

        // The stand-in core paints the ROM's FNV-1a colour, inverted while a button is held.
        var hash = 2166136261u
        // UInt arithmetic wraps modulo 2^32, and each byte goes through toUByte so negative Kotlin
        // bytes count as 0 to 255.
        for (byte in romFile.readBytes()) hash = (hash xor byte.toUByte().toUInt()) * 16777619u
        // Keeps the low 24 bits as RGB and sets alpha to 0xFF, the form getPixel returns for an
        // opaque pixel.
        val romColor = (hash and 0xFFFFFFu).toInt() or 0xFF000000.toInt()
        Screens.waitUntil("ROM frame") { centre(surface) == romColor }
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // inv() flips the alpha bits too, so alpha is set opaque again.
        Screens.waitUntil("pressed frame") { centre(surface) == (romColor.inv() or 0xFF000000.toInt()) }
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        Screens.waitUntil("released frame") { centre(surface) == romColor }

        // The menu saves the core's state to a file and loads it back.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        // Menu item 1 saves the state, and item 2 loads it.
        menuItem(1)
        // The state file is kept per platform and named by slug.
        assertTrue(File(app.filesDir, "retro_saves/snes/${game!!.slug}.state").isFile)
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        menuItem(2)
        assertEquals("Estado carregado", ShadowToast.getTextOfLatestToast())
        // Runs the screen's teardown so the native core is released before the next test.
        controller.pause().stop().destroy()
    }

    private fun menuItem(index: Int) {
        val menu = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Clicks the list item at this position in the latest dialog, as a user selection would.
        menu.listView.performItemClick(null, index, index.toLong())
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        // Depth first with the parent checked before its children; the first match wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun centre(view: View): Int {
        // The view must already be laid out, because createBitmap rejects a width or height of
        // zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height / 2)
    }
}
