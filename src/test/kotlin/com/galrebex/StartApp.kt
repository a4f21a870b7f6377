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
 * -Dstart.extras=K=V;K=V gives it string extras:
 *   click ID[#N] | clicktext TEXT | type ID TEXT | key KEYCODE (e.g. DPAD_DOWN) | back | wait MS |
 *   show [NAME] | quit
 * (ID#N: the N-th view with that id, e.g. a list row; a click goes to the nearest clickable view.)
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
        System.getProperty("start.extras")?.split(';')?.forEach { kv ->
            kv.split('=', limit = 2).takeIf { it.size == 2 }?.let { intent.putExtra(it[0].trim(), it[1]) }
        }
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

    /** Runs one step; false ends the session. */
    private fun step(line: String): Boolean {
        if (line.isEmpty() || line.startsWith("#")) return true
        val parts = line.split(' ', limit = 3)
        val activity = driver.current
        when (parts[0]) {
            "quit" -> return false
            "click" -> clickable(view(activity, parts[1]))?.performClick()
            "clicktext" -> clickable(activity?.let { a ->
                findAll(root(a)) { (it as? TextView)?.text?.toString() == line.substringAfter(' ') }.firstOrNull()
            })?.performClick()
            "type" -> (view(activity, parts[1]) as? TextView)?.text = parts.getOrElse(2) { "" }
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[1].removePrefix("KEYCODE_"))
                activity?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "back" -> activity?.onBackPressed()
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

    /** The showing dialog's window, else the activity's. */
    private fun root(activity: Activity): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun findAll(view: View, match: (View) -> Boolean): List<View> =
        (if (view.isShown && match(view)) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it), match) } }.orEmpty())

    private fun view(activity: Activity?, spec: String) = activity?.let {
        val id = spec.substringBefore('#')
        val n = spec.substringAfter('#', "1").toIntOrNull() ?: 1
        val res = it.resources.getIdentifier(id, "id", it.packageName)
        (if (res != 0) findAll(root(it)) { v -> v.id == res }.getOrNull(n - 1) else null)
            .also { v -> if (v == null) println("start: no view '$spec' on ${it.javaClass.simpleName}") }
    }

    private fun clickable(view: View?): View? =
        generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view

    private fun show(name: String?) {
        val activity = driver.current ?: return println("start: no activity open")
        val root = root(activity)
        println("== ${activity.javaClass.simpleName}" + if (root != activity.window.decorView) " (dialog)" else "")
        Screens.texts(root).forEach { println("  $it") }
        // Messages such as a refused login come as toasts, outside the view tree.
        val toasts = org.robolectric.shadows.ShadowToast.shownToastCount()
        if (toasts > toastsSeen) println("  [toast] ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        toastsSeen = toasts
        val file = File("target/screenshots/${name ?: "screen-${++shots}"}.png")
        Screens.screenshot(root, file)
        println("   (${file.path})")
    }
}
