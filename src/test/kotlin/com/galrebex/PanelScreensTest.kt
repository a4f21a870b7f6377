/*
 * Robolectric tests of the screens reached from the login: maintenance, splash, profile choice and
 * payment. Each test begins with PanelStand.fresh and seeds what it needs: admin calls to the
 * panel stub, a saved login, or database meta and profiles. It then follows the driver's current
 * activity as the screens hand over. loginAs submits the login form once the config is showing.
 * Waits that include loading the catalog use twice the usual timeout.
 */
package com.galrebex

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The screens the login hands over to: maintenance, splash, profiles and renewal. */
@RunWith(RobolectricTestRunner::class)
class PanelScreensTest {
    private val driver = AppDriver()

    @After
    fun tearDown() = driver.finishAll()

    /**
     * Fills and submits the form but does not wait for the result; each caller waits for the
     * screen it expects.
     */
    private fun loginAs(user: String, pass: String) {
        val login = driver.start(LoginActivity::class.java)
        driver.waitFor("config", PanelStand.WAIT) { Screens.texts(login.window.decorView).contains("Cine Aurora") }
        login.findViewById<EditText>(R.id.et_user).setText(user)
        login.findViewById<EditText>(R.id.et_password).setText(pass)
        login.findViewById<Button>(R.id.btn_login).performClick()
    }

    @Test
    fun maintenanceShowsThePanelMessageAndReturnsToSplashWhenItEnds() {
        PanelStand.fresh()
        // Maintenance is switched on before the login opens, so the first config fetch sends the
        // app to the maintenance screen.
        PanelStand.admin("action=maintenance&enabled=1&message=Voltamos+logo")
        driver.start(LoginActivity::class.java)
        driver.waitFor("maintenance", PanelStand.WAIT) { it is MaintenanceActivity }
        val screen = driver.current!!
        assertEquals("Voltamos logo", screen.findViewById<TextView>(R.id.tv_maintenance_message).text.toString())
        assertEquals("Cine Aurora", screen.findViewById<TextView>(R.id.tv_maintenance_appname).text.toString())
        // Without a download link, the download button stays hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btn_maintenance_download).visibility)
        driver.waitFor("image", PanelStand.WAIT) { screen.findViewById<ImageView>(R.id.iv_maintenance_bg).drawable != null }
        // A download link that no installed app opens leaves the screen up.
        DataHolder.maintenance = DataHolder.maintenance!!.copy(download_url = "loja-do-app")
        // This screen is set up after the copy, so it sees the changed download_url.
        val link = Robolectric.buildActivity(MaintenanceActivity::class.java).setup()
        // checkActivities(true) makes an intent that no activity resolves fail, as it would on a
        // device, which is the case under test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        link.get().findViewById<Button>(R.id.btn_maintenance_download).performClick()
        assertFalse(link.get().isFinishing)
        // Checking is turned off again and the extra screen is torn down, so neither affects the
        // rest of the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        link.pause().stop().destroy()

        // After maintenance is switched off, 60 virtual seconds let the screen's repeated check
        // notice the change.
        PanelStand.admin("action=maintenance&enabled=0")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // The splash has no login handoff, so it goes on to the login screen.
        driver.waitFor("back through splash", PanelStand.WAIT) { it is LoginActivity }
    }

    @Test
    fun splashWithoutHandoffOpensLogin() {
        PanelStand.fresh()
        // A saved login alone is not a handoff, so the splash still goes to the login screen.
        PanelStand.saveClientLogin("maria", "senha123")
        driver.start(SplashActivity::class.java)
        driver.waitFor("login", PanelStand.WAIT) { it is LoginActivity }
    }

    @Test
    fun splashAfterLoginWaitsForTheCatalogThenRoutesByProfileCount() {
        PanelStand.fresh()
        loginAs("maria", "senha123")
        // maria has no profiles yet, so after the catalog loads she is routed to the profile
        // screen.
        driver.waitFor("catalog, then profiles", 2 * PanelStand.WAIT) { it is ProfileActivity }

        driver.finishAll()
        val db = AppStateDatabase.get(PanelStand.app)
        // With exactly one profile, the profile screen is skipped: the home opens and this profile
        // is recorded as active.
        val only = db.addProfile("Maria", "M")
        loginAs("maria", "senha123")
        driver.waitFor("home", 2 * PanelStand.WAIT) { it is MainActivity }
        assertFalse(driver.current!!.intent.getStringExtra("STARTUP_LABEL").isNullOrBlank())
        assertEquals(only.id.toString(), db.getMeta("active_profile_id"))
        assertEquals("Maria", db.getMeta("active_profile_name"))
    }

    @Test
    fun profilesAreCreatedUpToTheLimitAndTheChosenOneOpensHome() {
        PanelStand.fresh()
        val db = AppStateDatabase.get(PanelStand.app)
        // A limit of 2 leaves room for the profile created here and the one added later.
        db.putMeta("profile_limit", "2")
        val first = driver.start(ProfileActivity::class.java)
        // With no profiles yet, the empty state is shown.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.profile_empty).visibility)
        first.findViewById<Button>(R.id.profile_continue).performClick()
        // Continuing without a name is refused with a toast, and the screen stays.
        assertEquals("Digite um nome para o perfil", PanelStand.toast())
        first.findViewById<EditText>(R.id.profile_name).setText("Ana")
        first.findViewById<Button>(R.id.profile_continue).performClick()
        driver.waitFor("home", PanelStand.WAIT) { it is MainActivity }
        assertEquals("Ana", db.getMeta("active_profile_name"))
        // The avatar is the name's first letter: Ana gives A.
        assertEquals("A", db.getMeta("active_profile_avatar"))

        driver.finishAll()
        db.addProfile("Bia", "B")
        val second = driver.start(ProfileActivity::class.java)
        val list = second.findViewById<LinearLayout>(R.id.profile_list)
        assertEquals(2, list.childCount)
        // With 2 profiles at a limit of 2, the create panel is hidden.
        assertEquals(View.GONE, second.findViewById<View>(R.id.profile_create_panel).visibility)
        // Child 1 is Bia, the profile added second.
        list.getChildAt(1).performClick()
        driver.waitFor("home", PanelStand.WAIT) { it is MainActivity }
        assertEquals("Bia", db.getMeta("active_profile_name"))
    }

    @Test
    fun renewalListsPlansCreatesAPixAndStaysUnpaid() {
        PanelStand.fresh()
        val pay = driver.start(PaymentActivity::class.java)
        val plans = pay.findViewById<LinearLayout>(R.id.containerPlanos)
        // The stub panel offers three plans, and the first one reads Mensal, 30 dias.
        driver.waitFor("plans", PanelStand.WAIT) { plans.childCount == 3 }
        assertTrue(plans.getChildAt(0).findViewById<TextView>(R.id.txtPlano).text.startsWith("Mensal\n30 dias"))
        plans.getChildAt(0).performClick()
        driver.waitFor("pix", PanelStand.WAIT) { pay.findViewById<ImageView>(R.id.imgQR).drawable != null }
        // The Pix copy-and-paste text appears along with the QR image.
        assertTrue(pay.findViewById<TextView>(R.id.txtSubPix).text.startsWith("PIX copia e cola:\n000201"))
        // Five virtual seconds let the payment status check run. The stub never reports the
        // payment, so the screen stays open and unpaid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val status = pay.findViewById<TextView>(R.id.textStatus)
        driver.waitFor("status check", PanelStand.WAIT) { status.text.toString() == "Aguardando pagamento..." }
        assertTrue(driver.current is PaymentActivity)
    }
}
