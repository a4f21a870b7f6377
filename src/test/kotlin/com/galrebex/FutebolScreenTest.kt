/*
 * Exercises FutebolActivity's screen rules: the start-up guard, the game dialog opened by
 * reflection, and the reminder that schedules an alarm. setUp puts two live channels in
 * DataHolder, so the dialog can match a game's channel name against them. game builds a Jogo whose
 * date and time lie the given number of minutes from now in the default locale and time zone.
 */
package com.galrebex

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Locale

/** The football screen: its guard, the game dialog (channel match, status rules, watch) and the reminder. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FutebolScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var screen: FutebolActivity

    @Before
    fun setUp() {
        // A game listing "SporTV" still matches "SporTV HD", and "Premiere" matches "Premiere FC".
        // Ids 1 and 2 and categories 10 and 11 are what the opened home must receive.
        DataHolder.liveStreams = listOf(
            LiveStream("Premiere FC", 1, null, categoryId = "10"),
            LiveStream("SporTV HD", 2, null, categoryId = "11")
        )
        screen = Robolectric.buildActivity(FutebolActivity::class.java).get()
    }

    private fun game(minutesFromNow: Long, canal: String): Jogo {
        // The minutes are converted to milliseconds, and a negative count gives a game that has
        // already started.
        val start = java.util.Date(System.currentTimeMillis() + minutesFromNow * 60_000L)
        return Jogo(
            liga = "Brasileirão Série A", timeCasa = "Flamengo", timeFora = "Palmeiras", canais = listOf(canal),
            data = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(start),
            hora = SimpleDateFormat("HH:mm", Locale.getDefault()).format(start)
        )
    }

    /** Opens the screen's game dialog and returns its status line and buttons. */
    private fun open(jogo: Jogo): Triple<String, Button, Button> {
        // showGameDialog is private, so it is invoked reflectively. Idling the main looper lets
        // the dialog show before ShadowDialog reads it.
        FutebolActivity::class.java.getDeclaredMethod("showGameDialog", Jogo::class.java)
            .apply { isAccessible = true }.invoke(screen, jogo)
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowDialog.getLatestDialog()
        return Triple(
            d.findViewById<TextView>(R.id.tv_dialog_status).text.toString(),
            d.findViewById(R.id.btn_dialog_watch), d.findViewById(R.id.btn_dialog_schedule)
        )
    }

    @Test
    fun screenClosesAtStartWithoutTheOwnersValue() {
        // setup() runs onCreate. Without the owner's value, the guard finishes the activity before
        // its list is inflated, so rv_jogos is absent.
        val controller = Robolectric.buildActivity(FutebolActivity::class.java).setup()
        assertTrue(controller.get().isFinishing)
        assertNull(controller.get().findViewById(R.id.rv_jogos))
    }

    @Test
    fun dialogStatusFollowsStartTimeAndChannelMatch() {
        // Worked cases: 200 minutes in the past is over, and 200 ahead shows a countdown. 20 ahead
        // is available only when a listed channel matches, and "Globo / SporTV" matches through
        // its second part.
        val cases = listOf(
            game(-200, "SporTV") to "Evento encerrado.",
            game(200, "SporTV") to "Faltam ",
            game(20, "Globo") to "Canal não encontrado na sua lista.",
            game(20, "SporTV") to "Disponível para assistir agora.",
            game(20, "Globo / SporTV") to "Disponível para assistir agora."
        )
        for ((jogo, expected) in cases) {
            val (status, watch, _) = open(jogo)
            assertTrue("$status / $expected", status.startsWith(expected))
            // The watch button is enabled exactly when the status says the game is available.
            assertEquals(expected.startsWith("Disponível"), watch.isEnabled)
        }
        // Available game: "Assistir" opens the home on the matched channel (SporTV HD, id 2).
        val (_, watch, _) = open(game(20, "SporTV"))
        // The click must start MainActivity with the matched channel's id and category and finish
        // the football screen.
        watch.performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(2, started.getIntExtra("extra_open_channel_id", -1))
        assertEquals("11", started.getStringExtra("extra_open_category_id"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun reminderStoresTheGameAndItsAlarmOpensTheHomeOnTheChannel() {
        // Premiere matches channel 1, but at 200 minutes ahead the game is not yet available, so
        // only scheduling is offered.
        val jogo = game(200, "Premiere")
        val (_, watch, schedule) = open(jogo)
        assertFalse(watch.isEnabled)
        schedule.performClick()

        // single fails unless scheduling stored exactly one entry.
        val saved = ScheduleManager.getSchedules(app).single()
        assertEquals("Flamengo x Palmeiras", saved.programTitle)
        assertEquals(1, saved.channelId)
        assertEquals("football", saved.scheduleType)

        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarm = shadowOf(am).scheduledAlarms.single()
        // startTimestamp is in seconds, while the alarm's trigger time is in milliseconds.
        assertEquals(saved.startTimestamp * 1000L, alarm.triggerAtMs)
        // The alarm fires: the manifest's receiver gets the broadcast and starts the home.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertEquals(1, home.getIntExtra("extra_open_channel_id", -1))
        assertEquals("10", home.getStringExtra("extra_open_category_id"))
        assertEquals("Flamengo x Palmeiras", home.getStringExtra("STARTUP_LABEL"))
        // NEW_TASK is required because the home is started from a receiver context and not from an
        // activity.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
