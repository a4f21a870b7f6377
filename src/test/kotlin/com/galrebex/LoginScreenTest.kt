/*
 * Starts the stubs and reads app_name from the panel's stub data file. It then waits until the
 * login screen shows that name from get_config. The driver is finished at the end of the test
 * body, not in an After method.
 */
package com.galrebex

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.json.JSONObject
import java.io.File

/** The app starts on its login screen with the branding the panel's get_config returned. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @Test
    fun loginScreenShowsThePanelsAppName() {
        StandIns.ensureStarted()
        val expected = JSONObject(File("stubs/data/panel.json").readText())
            .getJSONObject("config").getString("app_name")
        val driver = AppDriver()
        val login = driver.start(LoginActivity::class.java)
        val name = login.findViewById<TextView>(R.id.tv_login_app_name)
        driver.waitFor("app name from get_config") { name.text.toString() == expected }
        assertEquals(expected, name.text.toString())
        driver.finishAll()
    }
}
