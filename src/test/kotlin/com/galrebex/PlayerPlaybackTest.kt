/*
 * Drives PlayerActivity through Robolectric with the intent extras that open a movie or a series
 * episode from the local media server, and checks what PlaybackProgressStore holds afterwards.
 * open builds and sets up the activity, and player takes the Media3 player from its PlayerView.
 * waitFor advances the main looper in 50 ms steps until a condition holds, failing after 20
 * seconds. Each test first saves a position, then plays from it and checks the resume dialog, the
 * saved position and length, and the move to the next episode.
 */
package com.galrebex

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** PlayerActivity opened with the extras the details screens send, playing the stand-in's media. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerPlaybackTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Every media URL below is built on this base, and the played URI is compared against it.
     */
    private val server = "http://127.0.0.1:8787"

    @Before
    fun standIn() = StandIns.ensureStarted()

    private fun open(vararg extras: Pair<String, Any>): ActivityController<PlayerActivity> {
        val intent = Intent(ctx, PlayerActivity::class.java)
        // Only Int, Long and String values are supported, and any other type fails the String
        // cast; START_POSITION is passed as a Long so it takes the Long branch.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else if (v is Long) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    /**
     * The !! fails the test at once if setup left the view without a player.
     */
    private fun player(c: ActivityController<PlayerActivity>) = c.get().findViewById<PlayerView>(R.id.player_view).player!!

    /** ExoPlayer's loading thread waits on the clock, so the wait moves it on. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Idling 50 ms moves Robolectric's clock so timed callbacks run, and the short real
            // sleep gives the loading thread wall-clock time.
            shadowOf(ctx.mainLooper).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test
    fun movieResumesFromTheDialogAndSavesProgressWithItsDuration() {
        val key = PlaybackProgressStore.vodKey(101)
        // Seeds 60 s of a 300 s movie, which is 20 percent.
        PlaybackProgressStore.saveMs(ctx, key, 60_000, 300_000)
        val movie = arrayOf<Pair<String, Any>>(
            "VIDEO_URL" to "$server/movie/catalogo/cat2024/101.mp4", "START_POSITION" to 60_000L,
            "VOD_STREAM_ID" to 101, "TITLE" to "Rota de Fuga (2019)", "CONTENT_TYPE" to "movie",
        )
        // Leaving while the resume question is open keeps the saved position.
        open(*movie).pause().stop().destroy()
        // Closing without answering the question leaves the seeded 60 s untouched.
        assertEquals(60_000L, PlaybackProgressStore.getMs(ctx, key))

        val screen = open(*movie)
        // The dialog is read only once the media has a duration.
        waitFor("duration") { player(screen).duration > 0 }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(ctx.mainLooper).idle()
        screen.pause()
        // Resumed, not restarted (playback may have moved on a little), and saved with the length.
        val saved = PlaybackProgressStore.getMs(ctx, key)
        // A restart from zero would fall below the range; the upper bound allows playback to run
        // on before the pause.
        assertTrue("saved $saved", saved in 60_000L..200_000L)
        assertEquals(300_000L, PlaybackProgressStore.getDurationMs(ctx, key))
        // The percent uses integer division, so a saved 90_000 gives 90_000 * 100 / 300_000 = 30.
        assertEquals((saved * 100 / 300_000).toInt(), PlaybackProgressStore.getPercent(ctx, key))
    }

    @Test
    fun finishedEpisodeIsClearedAndTheNextOneFollows() {
        val first = PlaybackProgressStore.seriesEpisodeKey(201, "201101")
        PlaybackProgressStore.saveMs(ctx, first, 8_000, 300_000)
        val screen = open(
            "VIDEO_URL" to "$server/series/catalogo/cat2024/201101.mp4", "START_POSITION" to 8_000L,
            "SERIES_ID" to 201, "EPISODE_ID" to "201101", "TITLE" to "Cidade Sombria", "CONTENT_TYPE" to "series",
            "SERIES_EPISODES_JSON" to """[{"id":"201101","ext":"mp4","title":"Piloto"},{"id":"201102","ext":"mp4","title":"Segredos"}]""",
            "EPISODE_NAME" to "Piloto",
        )
        // Looked up once so the same view is polled through the whole episode.
        val next = screen.get().findViewById<View>(R.id.next_episode_container)
        waitFor("first episode") { player(screen).duration > 0 }
        player(screen).seekTo(player(screen).duration) // the remote skips to the end
        waitFor("end of the episode") { next.visibility == View.VISIBLE }
        // Reaching the end resets the saved position to 0 instead of keeping the end position.
        assertEquals(0L, PlaybackProgressStore.getMs(ctx, first))
        assertEquals("Próximo episódio em 10s", screen.get().findViewById<TextView>(R.id.tv_next_episode_countdown).text.toString())

        screen.get().findViewById<View>(R.id.btn_next_episode).performClick()
        // The next URL is built from the following JSON entry's id 201102 and its ext.
        assertEquals("$server/series/catalogo/cat2024/201102.mp4", player(screen).currentMediaItem!!.localConfiguration!!.uri.toString())
        // The title joins the series title and the episode title with " - ".
        assertEquals("Cidade Sombria - Segredos", screen.get().findViewById<TextView>(R.id.txtPlayerTitle).text.toString())
        // The last episode has no follower: its end closes the player.
        waitFor("last episode") { player(screen).duration > 0 }
        player(screen).seekTo(player(screen).duration)
        waitFor("end of the last episode") { screen.get().isFinishing }
    }
}
