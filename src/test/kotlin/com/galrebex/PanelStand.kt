package com.galrebex

import android.content.Context
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Panel test setup: the stand-in's state, this device's id and a fresh local state per test. */
object PanelStand {
    /** Network waits: the stand-in shares a busy machine, so allow it time. */
    const val WAIT = 60_000L

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Resets the panel stand-in and the app's local state; [deviceHex] picks this device's MAC. */
    fun fresh(deviceHex: String = "00000000a001") {
        StandIns.ensureStarted()
        admin("action=reset")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceHex)
        // AppStateDatabase is a process singleton; each test gets its own files.
        AppStateDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
            (get(null) as AppStateDatabase?)?.close()
            set(null, null)
        }
        ShadowToast.reset()
    }

    /** The stand-in's test switches (release a device, maintenance on/off, reset). */
    fun admin(query: String, attempts: Int = 20) {
        val conn = URL("http://127.0.0.1:${StandIns.HTTP_PORT}/panel/admin.php?$query").openConnection() as HttpURLConnection
        val code = try {
            conn.responseCode
        } catch (e: java.net.ConnectException) {
            // The shared stand-in may be restarting: give it a few seconds.
            if (attempts <= 1) throw e
            Thread.sleep(500)
            return admin(query, attempts - 1)
        }
        check(code == 200) { "admin $query: HTTP $code" }
        conn.inputStream.close()
    }

    fun saveClientLogin(user: String, pass: String) {
        app.getSharedPreferences("CLIENT_LOGIN_PREFS", Context.MODE_PRIVATE).edit()
            .putString("USER", user).putString("PASS", pass).commit()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
