package com.galrebex

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (see README): launches the app's launcher activity under Robolectric with the
 * stand-ins up, then follows steps, one per line, typed on standard input or given in
 * -Dstart.steps (separated by ';') or -Dstart.steps.file; -Dstart.activity=CLASS opens another screen,
 * -Dstart.extras=K=V;K=V gives it extras (K:int=V, K:long=V for numbers):
 *   click ID[#N] | clicktext TEXT | type ID TEXT | key KEYCODE (e.g. DPAD_DOWN) | back | wait MS |
 *   open CLASS [K=V,K:long=V] | show [NAME] | quit
 * (ID#N: the N-th view with that id, e.g. a list row; `field#N` is the N-th text field; a click goes
 * to the nearest clickable view, or to the list item it stands in.)
 * `show` prints the visible texts and writes target/screenshots/NAME.png. A screen is shown at start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    private val driver = AppDriver()
    private var shots = 0
    private var toastsSeen = 0

    @Test
    fun start() {
        StandIns.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        val intent: Intent = System.getProperty("start.activity")?.takeIf { it.isNotBlank() }
            ?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        System.getProperty("start.extras")?.let { putExtras(intent, it.split(';')) }
        // Robolectric leaves it empty; NativeRetroCore looks for emulator cores there.
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path").orEmpty()
            .split(File.pathSeparator).firstOrNull { File(it, "libnative_retro_bridge.so").isFile }
        @Suppress("UNCHECKED_CAST")
        driver.start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        step("wait ${System.getProperty("start.wait", "1500")}")
        step("show")
        val steps = System.getProperty("start.steps")?.split(';')
            ?: System.getProperty("start.steps.file")?.let { File(it).readLines() }
            ?: generateSequence { readLine() }.asIterable()
        for (line in steps) if (!step(line.trim())) break
        driver.finishAll()
    }

    /** K=V as a string extra; K:int=V and K:long=V as numbers. */
    private fun putExtras(intent: Intent, pairs: List<String>) = pairs.forEach { kv ->
        val (key, value) = kv.split('=', limit = 2).takeIf { it.size == 2 } ?: return@forEach
        when (key.substringAfter(':', "")) {
            "int" -> intent.putExtra(key.substringBefore(':').trim(), value.trim().toInt())
            "long" -> intent.putExtra(key.substringBefore(':').trim(), value.trim().toLong())
            else -> intent.putExtra(key.trim(), value)
        }
    }

    /** Runs one step; false ends the session. */
    private fun step(line: String): Boolean {
        if (line.isEmpty() || line.startsWith("#")) return true
        val parts = line.split(' ', limit = 3)
        val activity = driver.current
        when (parts[0]) {
            "quit" -> return false
            "click" -> clickable(view(activity, parts[1]))?.performClick()
            "clicktext" -> activity?.let { a ->
                findAll(root(a)) { (it as? TextView)?.text?.toString() == line.substringAfter(' ') }.firstOrNull()
            }?.let { v ->
                // A row of a list (a dialog's items, too) answers through its list's item click, as a
                // D-pad press does; look for the list from the text itself, since the list is clickable.
                val list = generateSequence(v.parent) { it.parent }.filterIsInstance<android.widget.AdapterView<*>>().firstOrNull()
                val row = generateSequence(v) { it.parent as? View }.firstOrNull { it.parent == list }
                if (list != null && row != null) list.performItemClick(row, list.getPositionForView(row), 0L) else clickable(v)?.performClick()
            }
            "open" -> {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(parts[1].let { if ('.' in it) it else "com.galrebex.$it" }) as Class<Activity>
                val intent = Intent(RuntimeEnvironment.getApplication(), cls)
                parts.getOrNull(2)?.let { putExtras(intent, it.split(',')) }
                driver.start(cls, intent)
            }
            "type" -> (view(activity, parts[1]) as? TextView)?.text = parts.getOrElse(2) { "" }
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[1].removePrefix("KEYCODE_"))
                // A TV has no touch mode: keys go to the focused view, the first focusable one at first.
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
                if (activity?.currentFocus == null) activity?.let { a -> findAll(a.window.decorView) { it.isFocusable }.firstOrNull()?.requestFocus() }
                // A showing dialog takes the keys (and back, below), as on a device.
                val send: (KeyEvent) -> Unit = { e -> dialog()?.dispatchKeyEvent(e) ?: activity?.dispatchKeyEvent(e) }
                send(KeyEvent(KeyEvent.ACTION_DOWN, code))
                send(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "back" -> dialog()?.onBackPressed() ?: activity?.onBackPressed()
            "wait" -> {
                val end = System.currentTimeMillis() + (parts.getOrNull(1)?.toLongOrNull() ?: 1000L)
                // Robolectric's clock stands still: move it along with real time, so the app's
                // timers (saved login, auto-login, maintenance and payment checks) fire.
                var last = System.currentTimeMillis()
                driver.waitFor("wait", end - last + 15_000) {
                    val now = System.currentTimeMillis()
                    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
                    last = now
                    now >= end
                }
            }
            "show" -> show(parts.getOrNull(1))
            else -> println("start: unknown step '$line'")
        }
        driver.settle()
        return true
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The showing dialog's window, else the activity's. */
    private fun root(activity: Activity): View = dialog()?.window?.decorView ?: activity.window.decorView

    private fun findAll(view: View, match: (View) -> Boolean): List<View> =
        (if (view.isShown && match(view)) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it), match) } }.orEmpty())

    private fun view(activity: Activity?, spec: String) = activity?.let {
        val id = spec.substringBefore('#')
        val n = spec.substringAfter('#', "1").toIntOrNull() ?: 1
        val res = it.resources.getIdentifier(id, "id", it.packageName)
        (if (id == "field") findAll(root(it)) { v -> v is android.widget.EditText }.getOrNull(n - 1)
        else if (res != 0) findAll(root(it)) { v -> v.id == res }.getOrNull(n - 1) else null)
            .also { v -> if (v == null) println("start: no view '$spec' on ${it.javaClass.simpleName}") }
    }

    private fun clickable(view: View?): View? =
        generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view

    private fun show(name: String?) {
        val activity = driver.current ?: return println("start: no activity open")
        val root = root(activity)
        println("== ${activity.javaClass.simpleName}" + if (root != activity.window.decorView) " (dialog)" else "")
        Screens.texts(root).forEach { println("  $it") }
        // A player draws nothing under Robolectric: say what it plays and in which state.
        findAll(root) { it is androidx.media3.ui.PlayerView }.mapNotNull { (it as androidx.media3.ui.PlayerView).player }.forEach {
            val state = listOf("", "idle", "buffering", "ready", "ended").getOrElse(it.playbackState) { "?" }
            println("  [player] ${it.currentMediaItem?.localConfiguration?.uri ?: "-"}: $state${if (it.isPlaying) ", playing" else ""}")
        }
        // Messages such as a refused login come as toasts, outside the view tree.
        val toasts = org.robolectric.shadows.ShadowToast.shownToastCount()
        if (toasts > toastsSeen) println("  [toast] ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        toastsSeen = toasts
        val file = File("target/screenshots/${name ?: "screen-${++shots}"}.png")
        // A dialog's window holds only the dialog: draw the screen under it first, as a person sees it.
        val shot = Screens.screenshot(activity.window.decorView, file)
        if (root != activity.window.decorView) {
            root.draw(android.graphics.Canvas(shot))
            file.outputStream().use { shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("   (${file.path})")
    }
}
