package com.galrebex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Helpers shared by the tests and the StartApp entry. */
object Screens {
    /** Runs the main looper until [condition] holds (background threads such as Glide's and OkHttp's post to it). */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Draws [view] into a bitmap (software Canvas, real Skia under @GraphicsMode(NATIVE)) and writes a PNG. */
    fun screenshot(view: View, file: File): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    /** One line per visible view: class, id name, text, image state. */
    fun describe(view: View, depth: Int = 0, out: StringBuilder = StringBuilder()): String {
        if (view.visibility != View.VISIBLE) return out.toString()
        val id = if (view.id != View.NO_ID) try {
            "#" + view.resources.getResourceEntryName(view.id)
        } catch (e: Exception) { "" } else ""
        val extra = when (view) {
            is TextView -> " \"${view.text}\""
            is ImageView -> if (view.drawable != null) " [image]" else " [no image]"
            is RecyclerView -> " [${view.adapter?.itemCount ?: 0} items]"
            else -> ""
        }
        out.append("  ".repeat(depth)).append(view.javaClass.simpleName).append(id).append(extra).append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), depth + 1, out)
        return out.toString()
    }

    /** The visible texts of a screen, in view order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        return listOfNotNull(own) + children
    }
}

/**
 * Runs activities the way the system would for this app: each activity an activity starts is
 * built and shown, NEW_TASK|CLEAR_TASK drops the ones below, and a finished activity uncovers the
 * one under it. Robolectric itself only records started intents.
 */
class AppDriver {
    private val stack = ArrayDeque<ActivityController<out Activity>>()

    val current: Activity? get() = stack.lastOrNull()?.get()

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T {
        stack.lastOrNull()?.pause()?.stop()
        val controller = Robolectric.buildActivity(cls, intent).setup()
        stack.addLast(controller)
        settle()
        return controller.get()
    }

    /** Idles the main looper, then follows started and finished activities until nothing changes. */
    fun settle() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = app.nextStartedActivity
            if (next != null) {
                val name = next.component?.className ?: continue
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(name) as? Class<out Activity> ?: continue
                if (next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                    while (stack.isNotEmpty()) stack.removeLast().let { runCatching { it.pause().stop().destroy() } }
                }
                val top = stack.lastOrNull()
                if (top != null && top.get().javaClass == cls && next.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                    top.newIntent(next)
                } else {
                    top?.let { runCatching { it.pause().stop() } }
                    stack.addLast(Robolectric.buildActivity(cls, next).setup())
                }
                continue
            }
            val top = stack.lastOrNull() ?: return
            if (top.get().isFinishing || top.get().isDestroyed) {
                stack.removeLast()
                runCatching { top.pause().stop().destroy() }
                stack.lastOrNull()?.let { runCatching { it.restart().resume() } }
                continue
            }
            return
        }
    }

    /** Waits (running the looper and following navigation) until [condition] holds. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: (Activity?) -> Boolean) {
        Screens.waitUntil(what, timeoutMs) { settle(); condition(current) }
    }

    fun finishAll() {
        while (stack.isNotEmpty()) stack.removeLast().let { runCatching { it.pause().stop().destroy() } }
    }
}
