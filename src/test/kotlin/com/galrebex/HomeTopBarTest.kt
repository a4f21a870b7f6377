/*
 * Robolectric tests of the home's top bar on a large landscape configuration. Each test logs in
 * through HomeStand.openHome and clicks a top-bar control. It then checks either the intent that
 * click started or the dialog that ShadowDialog recorded last. The notice test enables the panel
 * notice in openHome's hook, so the notice exists when the home loads. The logout test checks that
 * both saved-login preference files are emptied.
 */
package com.galrebex

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The home's top bar: branding, the screens it opens, messages and the profile dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class HomeTopBarTest {
    private val driver = AppDriver()

    @After
    fun tearDown() = driver.finishAll()

    @Test
    fun eachTopBarButtonOpensItsScreen() {
        val home = HomeStand.openHome(driver)
        assertEquals("Cine Aurora", HomeStand.text(home, R.id.tv_app_name_top))
        // Each button's intent is taken before the next click, so every assertion reads the intent
        // of its own button.
        val cases = mapOf(
            R.id.btn_top_search to SearchActivity::class.java,
            R.id.iv_history to HistoryActivity::class.java,
            R.id.btn_schedules to ScheduleActivity::class.java,
            R.id.iv_settings to SettingsActivity::class.java
        )
        for ((button, screen) in cases) {
            HomeStand.click(home, button)
            assertEquals(screen.name, HomeStand.nextStarted().component?.className)
        }
    }

    @Test
    fun messagesShowThePanelNoticeOnRequestAndClearTheBadge() {
        // The notice is switched on at the panel before login, so the home already has it at
        // startup and shows the badge.
        val home = HomeStand.openHome(driver) { PanelStand.admin("action=notice&enabled=1&message=Manutencao+hoje") }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.notification_badge).visibility)
        // Any notice dialog shown by itself at startup is dismissed, so the latest dialog below
        // comes from the messages button.
        ShadowDialog.getLatestDialog()?.dismiss()
        HomeStand.click(home, R.id.btn_messages)
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(notice.isShowing)
        assertEquals("Manutencao hoje", notice.findViewById<TextView>(R.id.tv_notice_message).text.toString())
        // Opening the messages hides the badge.
        assertEquals(View.GONE, home.findViewById<View>(R.id.notification_badge).visibility)
    }

    @Test
    fun profileShowsTheAccountAndLogsOut() {
        val home = HomeStand.openHome(driver)
        HomeStand.click(home, R.id.iv_profile)
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog shows the same MAC that MainActivity.getMacAddress computes for this
        // activity.
        assertEquals(MainActivity.getMacAddress(home), dialog.findViewById<TextView>(R.id.tv_profile_mac).text.toString())
        assertEquals("Maria", dialog.findViewById<TextView>(R.id.tv_profile_name).text.toString())
        dialog.findViewById<View>(R.id.btn_logout).performClick()
        val login = HomeStand.nextStarted()
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // CLEAR_TASK makes the login the only screen in the task, so back cannot return to the
        // logged-out home.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(home.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).all.isEmpty())
        assertTrue(home.getSharedPreferences("CLIENT_LOGIN_PREFS", Context.MODE_PRIVATE).all.isEmpty())
    }
}
