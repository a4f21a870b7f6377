/*
 * Robolectric tests of the login screen against the panel stub. Each test begins with
 * PanelStand.fresh, sometimes with a device id, and may seed a saved login or an admin action
 * before the screen opens. openLogin waits until the config's app name is on screen, so later
 * steps see the panel's settings. Results are read from the driver's current activity, from
 * PanelStand.toast, from AppStateDatabase meta and from shared preferences. advance moves the main
 * looper's virtual clock for the screen's delayed checks, and one test sets private timing fields
 * by reflection.
 */
package com.galrebex

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Login screen jobs against the panel stand-in: user/password, saved login, auto-login, trial. */
@RunWith(RobolectricTestRunner::class)
class PanelLoginTest {
    private val driver = AppDriver()

    @After
    fun tearDown() = driver.finishAll()

    /** Opens the login screen and waits for the stand-in's config (its app name on screen). */
    private fun openLogin(): LoginActivity {
        val login = driver.start(LoginActivity::class.java)
        driver.waitFor("config", PanelStand.WAIT) { Screens.texts(login.window.decorView).contains("Cine Aurora") }
        return login
    }

    private fun submit(login: LoginActivity, user: String, pass: String) {
        login.findViewById<EditText>(R.id.et_user).setText(user)
        login.findViewById<EditText>(R.id.et_password).setText(pass)
        login.findViewById<Button>(R.id.btn_login).performClick()
    }

    /**
     * Idles the main looper for that much virtual time, which runs any posts that fall due within
     * it.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun goodPairSavesTheAccountAndHandsOverToSplash() {
        PanelStand.fresh()
        submit(openLogin(), "maria", "senha123")
        driver.waitFor("splash", PanelStand.WAIT) { it !is LoginActivity }
        // Either the splash or the profile screen is accepted as the screen after the login.
        assertTrue(driver.current is SplashActivity || driver.current is ProfileActivity)
        val db = AppStateDatabase.get(PanelStand.app)
        // The account data lands in the database meta: a profile limit of 3, not a trial, and an
        // expiry date in yyyy-MM-dd form.
        assertEquals("3", db.getMeta("profile_limit"))
        assertEquals("0", db.getMeta("is_trial"))
        assertTrue(db.getMeta("expiry_date")!!.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        val xtream = PanelStand.app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // Two different users are stored: the Xtream preferences hold the catalog user catalogo,
        // and the client login preferences hold the panel user maria.
        assertEquals("catalogo", xtream.getString("USER", ""))
        assertEquals("maria", PanelStand.app.getSharedPreferences("CLIENT_LOGIN_PREFS", Context.MODE_PRIVATE).getString("USER", ""))
    }

    @Test
    fun emptyFieldWrongPairAndInactiveAccountShowMessages() {
        PanelStand.fresh()
        val login = openLogin()
        submit(login, "maria", "")
        // An empty password is refused at once, so the toast can be read without waiting.
        assertEquals("Preencha usuário e senha", PanelStand.toast())
        submit(login, "maria", "errada")
        driver.waitFor("refusal", PanelStand.WAIT) { PanelStand.toast() == "Usuário ou senha inválidos." }
        // pedro's account is inactive on the stub, so its refusal begins with Conta bloqueada.
        submit(login, "pedro", "pedro123")
        driver.waitFor("inactive", PanelStand.WAIT) { PanelStand.toast()?.startsWith("Conta bloqueada") == true }
        assertTrue(driver.current is LoginActivity)
        // After all three refusals the screen is still the login, with its user form showing.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.layout_user_login).visibility)
    }

    @Test
    fun savedExpiredLoginIsTriedSilentlyAndOpensPayment() {
        PanelStand.fresh()
        PanelStand.saveClientLogin("ana", "ana123")
        val login = openLogin()
        // The saved user is filled into the form before any click.
        assertEquals("ana", login.findViewById<EditText>(R.id.et_user).text.toString())
        // Moves the clock so the screen's delayed attempt with the saved login can run.
        advance(450)
        driver.waitFor("payment", PanelStand.WAIT) { it is PaymentActivity }
        // The silent attempt reports nothing: no toast is shown on the way to payment.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun releasedDeviceLogsInByItself() {
        // The device id given to fresh matches the MAC named in the release, so the screen finds
        // this device released to maria.
        PanelStand.fresh("aabbccddee02")
        PanelStand.admin("action=release&mac=AA:BB:CC:DD:EE:02&username=maria")
        openLogin()
        // The release check runs on a timer, and 2.5 virtual seconds let its first run happen.
        advance(2500)
        driver.waitFor("auto-login", PanelStand.WAIT) { it !is LoginActivity }
        assertEquals("Conta liberada! Entrando...", PanelStand.toast())
        assertEquals("maria", PanelStand.app.getSharedPreferences("CLIENT_LOGIN_PREFS", Context.MODE_PRIVATE).getString("USER", ""))
    }

    @Test
    fun theSameReleasedPairIsRetriedOnlyAfter30Seconds() {
        PanelStand.fresh("aabbccddee03")
        PanelStand.admin("action=release&mac=AA:BB:CC:DD:EE:03&username=pedro")
        val login = openLogin()
        // liveCheckInFlight is read by reflection so that tick can wait until a check has ended
        // and the login button is back.
        val inFlight = LoginActivity::class.java.getDeclaredField("liveCheckInFlight").apply { isAccessible = true }
        fun tick() {
            // Each tick moves the clock 4 s, giving room for one more release check.
            advance(4000)
            driver.waitFor("tick", PanelStand.WAIT) { !(inFlight.get(login) as Boolean) && login.findViewById<View>(R.id.btn_login).visibility == View.VISIBLE }
        }
        advance(2500)
        driver.waitFor("first attempt refused", PanelStand.WAIT) { PanelStand.toast()?.startsWith("Conta bloqueada") == true }
        assertEquals(2, ShadowToast.shownToastCount()) // "Conta liberada!" and the refusal
        tick()
        // The count does not change after a tick, because the same pair is not tried again within
        // 30 s.
        assertEquals(2, ShadowToast.shownToastCount())
        // Half a minute passes for the pair: the next tick tries it again.
        LoginActivity::class.java.getDeclaredField("lastAutoAttemptAt").apply { isAccessible = true }
            .set(login, System.currentTimeMillis() - 30_001)
        // lastAutoAttemptAt was moved back by 30_001 ms, just over the 30 s limit, so this tick
        // tries the pair again.
        tick()
        // A retry shows the same two toasts again, taking the count from 2 to 4.
        driver.waitFor("second attempt", PanelStand.WAIT) { ShadowToast.shownToastCount() == 4 }
    }

    @Test
    fun trialLogsInWithTheGeneratedPairAndIsRefusedTheSecondTime() {
        PanelStand.fresh("aabbccddee04")
        val login = openLogin()
        val trial = login.findViewById<Button>(R.id.btn_trial)
        assertEquals(View.VISIBLE, trial.visibility)
        // The stub panel's trial lasts 3 days, and the button text shows that.
        assertEquals("Testar 3 dias", trial.text.toString())
        trial.performClick()
        driver.waitFor("trial login", PanelStand.WAIT) { it !is LoginActivity }
        // The generated trial login is stored with is_trial set to 1.
        assertEquals("1", AppStateDatabase.get(PanelStand.app).getMeta("is_trial"))

        driver.finishAll()
        // Empties the saved login the trial left behind before the login screen opens again.
        PanelStand.saveClientLogin("", "")
        val again = openLogin()
        again.findViewById<Button>(R.id.btn_trial).performClick()
        // The second trial from the same device is refused.
        driver.waitFor("refusal", PanelStand.WAIT) { PanelStand.toast() == "Este aparelho já utilizou o teste grátis." }
    }

    @Test
    fun trialButtonFollowsThePanelSwitchWithDaysClamped() {
        PanelStand.fresh()
        val login = openLogin()
        val trial = login.findViewById<Button>(R.id.btn_trial)
        fun afterFailedLogin(cfg: LoginTrialConfig) {
            // The trial config is set directly in DataHolder, and the test reads what the button
            // shows after the failed login.
            DataHolder.loginTrial = cfg
            // Clearing the toasts makes the wait below match only this attempt's refusal.
            ShadowToast.reset()
            submit(login, "maria", "errada")
            assertEquals(View.GONE, trial.visibility) // hidden while the login runs
            driver.waitFor("refusal", PanelStand.WAIT) { PanelStand.toast() != null }
        }
        afterFailedLogin(LoginTrialConfig(enabled = 1, days = 45))
        assertEquals(View.VISIBLE, trial.visibility)
        // 45 days is clamped to 30 in the button text.
        assertEquals("Testar 30 dias", trial.text.toString())
        afterFailedLogin(LoginTrialConfig(enabled = 1, days = 1))
        // One day uses the singular word dia.
        assertEquals("Testar 1 dia", trial.text.toString())
        afterFailedLogin(LoginTrialConfig(enabled = 2, days = 3))
        // An enabled value of 2 does not turn the trial on, so the button stays hidden.
        assertEquals(View.GONE, trial.visibility)
    }
}
