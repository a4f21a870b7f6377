package com.galrebex

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): launches the app's launcher activity under Robolectric with the
 * stand-ins up, then follows steps, one per line, typed on standard input or given in
 * -Dstart.steps (separated by ';') or -Dstart.steps.file:
 *   click ID | type ID TEXT | key KEYCODE (e.g. DPAD_DOWN) | back | wait MS | show [NAME] | quit
 * `show` prints the visible texts and writes target/screenshots/NAME.png. A screen is shown at start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val driver = AppDriver()
    private var shots = 0

    @Test
    fun start() {
        StandIns.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        val intent: Intent = System.getProperty("start.activity")?.takeIf { it.isNotBlank() }
            ?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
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
            "click" -> view(activity, parts[1])?.performClick()
            "type" -> (view(activity, parts[1]) as? TextView)?.text = parts.getOrElse(2) { "" }
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[1].removePrefix("KEYCODE_"))
                activity?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "back" -> activity?.onBackPressed()
            "wait" -> {
                val end = System.currentTimeMillis() + (parts.getOrNull(1)?.toLongOrNull() ?: 1000L)
                driver.waitFor("wait") { System.currentTimeMillis() >= end }
            }
            "show" -> show(parts.getOrNull(1))
            else -> println("start: unknown step '$line'")
        }
        driver.settle()
        return true
    }

    private fun view(activity: Activity?, id: String) = activity?.let {
        val res = it.resources.getIdentifier(id, "id", it.packageName)
        (if (res != 0) it.findViewById<android.view.View>(res) else null)
            .also { v -> if (v == null) println("start: no view '$id' on ${it.javaClass.simpleName}") }
    }

    private fun show(name: String?) {
        val activity = driver.current ?: return println("start: no activity open")
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        Screens.texts(root).forEach { println("  $it") }
        val file = File("target/screenshots/${name ?: "screen-${++shots}"}.png")
        Screens.screenshot(root, file)
        println("   (${file.path})")
    }
}
