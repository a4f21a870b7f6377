package com.galrebex

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Home test setup: the app opened as after a login against the stand-ins, and small UI steps. */
object HomeStand {
    /**
     * Logs in as the stand-in's "maria" with one local profile, so the splash goes straight to the
     * home, and waits until the home has dropped its startup overlay. [before] runs after the
     * stand-in reset (for its test switches).
     */
    fun openHome(driver: AppDriver, before: () -> Unit = {}): MainActivity {
        PanelStand.fresh()
        // Live lists are process-wide; each test loads them from the stand-in again.
        DataHolder.liveStreams = emptyList()
        DataHolder.liveCategories = emptyList()
        before()
        AppStateDatabase.get(PanelStand.app).addProfile("Maria", "M")
        val login = driver.start(LoginActivity::class.java)
        driver.waitFor("config") { Screens.texts(login.window.decorView).contains("Cine Aurora") }
        login.findViewById<EditText>(R.id.et_user).setText("maria")
        login.findViewById<EditText>(R.id.et_password).setText("senha123")
        login.findViewById<Button>(R.id.btn_login).performClick()
        driver.waitFor("home", 90_000) { it is MainActivity }
        val home = driver.current as MainActivity
        Screens.waitUntil("home ready", 30_000) {
            // The overlay waits for the artwork preloader at most a few (virtual) seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            home.findViewById<View>(R.id.main_startup_overlay).visibility == View.GONE
        }
        // Intents started on the way here are not the tests' concern.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        return home
    }

    fun click(home: MainActivity, id: Int) {
        home.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nextStarted(): Intent = checkNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) { "no screen opened" }

    fun text(home: MainActivity, id: Int): String = home.findViewById<TextView>(id).text.toString()

    /** The texts of one view id in each laid-out row of a list. */
    fun rowTexts(list: RecyclerView, id: Int): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /** Opens live TV and waits for the stand-in's channels. */
    fun openLive(home: MainActivity): RecyclerView {
        click(home, R.id.btn_all_channels)
        val channels = home.findViewById<RecyclerView>(R.id.rv_channels)
        Screens.waitUntil("channels") { (channels.adapter?.itemCount ?: 0) > 0 }
        return channels
    }
}
