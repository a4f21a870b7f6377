/*
 * Presses SettingsActivity's buttons and answers its AlertDialogs, then reads each result back
 * through the helpers other screens use: LiveTvPrefs, the APP_PREFS store,
 * CategoryPreferencesManager and the app's DNS manager. click and pick perform a view click or a
 * dialog list item and then idle the main looper, so posted work and any new dialog exist before
 * the next step. dialog always takes the latest dialog shown. DataHolder is cleared after each
 * test.
 */
package com.galrebex

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** SettingsActivity changes each local setting, and the piece the reading screen uses sees it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerSettingsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test method, so every test starts with its own
     * set-up activity.
     */
    private val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @After
    fun clear() = DataHolder.clearStreamingData()

    private fun click(id: Int) {
        settings.findViewById<View>(id).performClick()
        shadowOf(settings.mainLooper).idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pick(index: Int) {
        dialog().listView.performItemClick(null, index, 0)
        shadowOf(settings.mainLooper).idle()
    }

    /**
     * Collects the EditTexts depth first in view order, so the PIN dialog's current and new fields
     * are read by index.
     */
    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun liveTvGroupingAndQualityAreKeptWhereTheHomeReadsThem() {
        // One click is expected to turn grouping off.
        click(R.id.btn_channel_grouping)
        assertEquals("Desativado", settings.findViewById<TextView>(R.id.tv_grouping_status).text.toString())
        assertFalse(LiveTvPrefs.isGroupingEnabled(ctx))
        click(R.id.btn_preferred_quality)
        // Quality cycles on each click, and two clicks from the start reach FHD.
        click(R.id.btn_preferred_quality)
        assertEquals("FHD", settings.findViewById<TextView>(R.id.tv_quality_status).text.toString())
        assertEquals(LiveTvPrefs.PreferredQuality.FHD, LiveTvPrefs.getPreferredQuality(ctx))
    }

    @Test
    fun adultPinChangesOnlyWithTheCurrentOne() {
        fun change(current: String, new: String) {
            click(R.id.btn_change_password)
            val fields = editTexts(dialog().window!!.decorView)
            fields[0].setText(current)
            fields[1].setText(new)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(settings.mainLooper).idle()
        }
        val prefs = ctx.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
        change("1111", "1234")
        // A wrong current PIN saves nothing.
        assertFalse(prefs.contains("ADULT_PASS"))
        change("0000", "1234") // the default the category screens read
        assertEquals("1234", prefs.getString("ADULT_PASS", "0000"))
    }

    @Test
    fun hiddenAndMovedCategoriesReachTheMovieSidebar() {
        DataHolder.vodCategories = listOf(Category("1", "Ação"), Category("2", "Drama"), Category("3", "Terror"))
        DataHolder.categoryPreferences = null // the panel's own order, left by an earlier test, wins over local ones
        // Taken before the change so any increase can be checked.
        val generation = DataHolder.catalogGeneration
        // pick indexes the latest dialog's list: first the content type, then the category, then
        // the action.
        click(R.id.btn_category_order); pick(0) // Filmes
        pick(0); pick(0) // "Ação" → Ocultar
        assertTrue(DataHolder.catalogGeneration > generation) // the movie screen rebuilds on return
        pick(2); pick(1) // "Terror" → Mover para cima
        // apply drops the hidden "1" and puts the moved "3" before "2".
        assertEquals(listOf("3", "2"), CategoryPreferencesManager.apply(ctx, "movies", DataHolder.vodCategories).map { it.categoryId })
        // orderedCategories keeps hidden ones, so all three are listed with the move applied.
        assertEquals(listOf("1", "3", "2"), SettingsActivity.orderedCategories(ctx, "movies", DataHolder.vodCategories).map { it.categoryId })
    }

    @Test
    fun dnsVpnProfileStartsAndStopsTheService() {
        // The DNS in use is already the profile's first server.
        val dns = (ctx as UnitVApp).dnsManager
        // Sets the list so the DNS in use equals the profile's first server.
        dns.setDnsList(listOf(DnsVpnProfile.CLOUDFLARE.dns1))
        click(R.id.btn_profile_cloudflare)
        // The system asks for the VPN consent first; granting it starts the service.
        val consent = shadowOf(settings).nextStartedActivityForResult
        assertEquals("DNS VPN: Conectando… (Cloudflare)", settings.findViewById<TextView>(R.id.txtDnsVpnStatus).text.toString())
        // Feeding back RESULT_OK stands for the user granting consent; only then is the start
        // service sent.
        shadowOf(settings).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(settings.application).nextStartedService
        assertEquals("com.galrebex.VPN_START", start.action)
        assertEquals(DnsVpnProfile.CLOUDFLARE.dns1, start.getStringExtra("dns1"))
        assertTrue(DnsVpnPreferences.isVpnEnabled(ctx))
        // A DNS failure falls back to the profile's second server.
        assertTrue(dns.fallback())
        assertEquals(DnsVpnProfile.CLOUDFLARE.dns2, dns.currentDns)

        click(R.id.btn_profile_default)
        // Choosing the default profile sends the stop action and turns the VPN flag off.
        assertEquals("com.galrebex.VPN_STOP", shadowOf(settings.application).nextStartedService.action)
        assertFalse(DnsVpnPreferences.isVpnEnabled(ctx))
        assertEquals("DNS VPN: Desconectado (Padrão)", settings.findViewById<TextView>(R.id.txtDnsVpnStatus).text.toString())
    }
}
