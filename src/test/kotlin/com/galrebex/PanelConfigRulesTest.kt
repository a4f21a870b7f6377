/*
 * Plain JVM tests of DataHolder.applyConfig. Literal JSON is parsed by Gson into ConfigResponse,
 * and the test checks the process-wide DataHolder fields that applyConfig sets. Each apply
 * overwrites the previous one, so an assertion after a second apply only makes sense with the
 * first apply in mind.
 */
package com.galrebex

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** DataHolder.applyConfig, which every panel screen reads the config through: its clamps and fallbacks. */
class PanelConfigRulesTest {
    private fun apply(json: String) = DataHolder.applyConfig(Gson().fromJson(json, ConfigResponse::class.java))

    @Test
    fun expiryNoticeSettingsAreClampedAndDefaulted() {
        apply("""{"expiry_notice_days":45,"expiry_notice_show_qr":0}""")
        // 45 days is above the range and is clamped to 30. show_qr 0 turns the QR off, while the
        // absent enabled flag defaults to on.
        assertEquals(30, DataHolder.expiryNoticeDays)
        assertTrue(DataHolder.expiryNoticeEnabled)
        assertFalse(DataHolder.expiryNoticeShowQr)
        // The days come under vencimento_dias here, and -2 is clamped to 0. An enabled value of 2
        // counts as off.
        apply("""{"vencimento_dias":-2,"expiry_notice_enabled":2}""")
        assertEquals(0, DataHolder.expiryNoticeDays)
        assertFalse(DataHolder.expiryNoticeEnabled)
        // An empty object gives the defaults: 3 days, enabled.
        apply("{}")
        assertEquals(3, DataHolder.expiryNoticeDays)
        assertTrue(DataHolder.expiryNoticeEnabled)
    }

    @Test
    fun brandingCatalogTrialAndLoginTypeFallBackAsDocumented() {
        apply(
            """{"app_name":"Cine","login_background":"http://x/l.png","login_type":" mac ",
               "catalog":{"enabled":1,"dns":"http://d","username":"u","password":"p"},
               "login_trial":{"enabled":1,"days":5},"global_notice":{"message":" "},"aviso":"Olá"}"""
        )
        assertEquals("http://x/l.png", DataHolder.splashBackgroundUrl)
        assertNotNull(DataHolder.catalogAccess)
        assertEquals("MAC", DataHolder.loginType)
        assertEquals("Olá", DataHolder.globalMessage)

        // A blank app_name leaves the name as Cine. TV still reads back as MAC. A catalog with an
        // empty username gives no catalog access. With no login_trial in this JSON, days stays at
        // 5.
        apply("""{"app_name":" ","login_type":"TV","catalog":{"enabled":1,"dns":"http://d","username":"","password":"p"}}""")
        assertEquals("Cine", DataHolder.appName)
        assertNull(DataHolder.splashBackgroundUrl)
        assertNull(DataHolder.catalogAccess)
        assertEquals(5, DataHolder.loginTrial!!.days)
        assertEquals("MAC", DataHolder.loginType)
        assertNull(DataHolder.maintenance)
    }
}
