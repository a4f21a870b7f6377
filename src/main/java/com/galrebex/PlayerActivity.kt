/*
 * Plays one video URL in an ExoPlayer built on the app's streaming OkHttp client and, for a
 * series, chains through the episode list passed in the intent. onCreate reads the extras, derives
 * the progress key and the episode base URL, then calls play, which either waits on the resume
 * dialog or calls begin. begin sets `started`, and every saveProgress checks that flag. Progress
 * is saved every 10 s while playing, on pause, at the end and before switching episodes. At the
 * end, a countdown on the main-thread handler leads to playNextEpisode, which swaps the episode id
 * and key before loading the next URL.
 */
package com.galrebex

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.google.gson.Gson

/**
 * Plays a movie or a series episode opened from MovieDetailsActivity / SeriesDetailsActivity.
 * Progress goes to PlaybackProgressStore with the duration (the percent and "Continuar
 * assistindo" need both); a series moves on to the next entry of SERIES_EPISODES_JSON.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var loading: View
    private lateinit var tvTitle: TextView
    private lateinit var nextContainer: View
    private lateinit var tvCountdown: TextView
    /**
     * Null after onDestroy; every method reads it through `player ?: return`, so late handler
     * ticks or clicks do nothing.
     */
    private var player: ExoPlayer? = null

    /**
     * Only "series" turns on episode handling; any other value takes the movie path and builds its
     * key from VOD_STREAM_ID.
     */
    private var contentType = "movie"
    private var title = ""
    private var seriesId = 0
    /**
     * The id of the episode now playing; nextEpisode looks it up in `episodes`, and
     * playNextEpisode moves it forward.
     */
    private var episodeId = ""
    /**
     * List order decides what "next" means; an empty list makes every episode the last one.
     */
    private var episodes: List<SeriesEpisodeRef> = emptyList()
    // Episode URLs differ from VIDEO_URL only in the last segment ("<id>.<ext>").
    private var episodeBaseUrl = ""
    /**
     * Stays null when the ids needed for a key are missing, and then no progress is ever saved.
     */
    private var progressKey: String? = null
    // Nothing is saved before playback really starts, so leaving during the resume question or
    // the first load keeps the stored position.
    private var started = false
    private var countdown = 0

    /**
     * Main-looper handler, so both ticks run on the UI thread and can touch views and the player
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself for as long as the activity lives, and only onDestroy's
     * removeCallbacksAndMessages stops it; a paused player is not saved again on each tick.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            if (player?.isPlaying == true) saveProgress()
            handler.postDelayed(this, SAVE_INTERVAL_MS)
        }
    }
    /**
     * With countdown 10, runs one to ten show "10s" down to "1s" one second apart, and run eleven
     * (countdown 0) starts the next episode, about 10 s after the end.
     */
    private val countdownTick = object : Runnable {
        override fun run() {
            if (countdown <= 0) { playNextEpisode(); return }
            tvCountdown.text = "Próximo episódio em ${countdown}s"
            countdown--
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Views are looked up before buildPlayer because its listener uses `loading`; a blank
     * VIDEO_URL finishes before any player exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.player_view)
        loading = findViewById(R.id.player_loading)
        tvTitle = findViewById(R.id.txtPlayerTitle)
        nextContainer = findViewById(R.id.next_episode_container)
        tvCountdown = findViewById(R.id.tv_next_episode_countdown)

        val videoUrl = intent.getStringExtra("VIDEO_URL").orEmpty()
        if (videoUrl.isBlank()) {
            Toast.makeText(this, "Vídeo indisponível", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        contentType = intent.getStringExtra("CONTENT_TYPE") ?: "movie"
        title = intent.getStringExtra("TITLE").orEmpty()
        if (contentType == "series") {
            seriesId = intent.getIntExtra("SERIES_ID", 0)
            episodeId = intent.getStringExtra("EPISODE_ID").orEmpty()
            // A missing or malformed list becomes empty, so the series simply ends after this
            // episode.
            episodes = try {
                Gson().fromJson<List<SeriesEpisodeRef>>(
                    intent.getStringExtra("SERIES_EPISODES_JSON") ?: "[]", SeriesEpisodeListType().type
                ) ?: emptyList()
            } catch (_: Exception) { emptyList() }
            // Example: "a/b/77.mkv" gives "a/b/", to which playNextEpisode appends "<id>.<ext>".
            episodeBaseUrl = videoUrl.substringBeforeLast('/') + "/"
            // Both ids are needed for a key; without them the episode plays without saving
            // progress.
            if (seriesId > 0 && episodeId.isNotBlank()) {
                progressKey = PlaybackProgressStore.seriesEpisodeKey(seriesId, episodeId)
            }
        } else {
            val streamId = intent.getIntExtra("VOD_STREAM_ID", 0)
            // A missing or zero stream id leaves progressKey null.
            if (streamId > 0) progressKey = PlaybackProgressStore.vodKey(streamId)
        }

        player = buildPlayer()
        playerView.player = player
        // The title shows and hides with the playback controls.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            tvTitle.visibility = visibility
            findViewById<View>(R.id.btnSubtitle).visibility = visibility
        })
        // The subtitle button and the remote's menu key (onKeyDown) open the same dialog.
        findViewById<View>(R.id.btnSubtitle).setOnClickListener { showTrackDialog() }
        findViewById<View>(R.id.btn_next_episode).setOnClickListener { playNextEpisode() }

        val episodeName = intent.getStringExtra("EPISODE_NAME").orEmpty()
        // START_POSITION comes from the caller's stored progress; play decides whether it is
        // offered as a resume.
        play(videoUrl, intent.getLongExtra("START_POSITION", 0L), episodeName)
        // The first tick runs 10 s after start, then every 10 s.
        handler.postDelayed(progressTick, SAVE_INTERVAL_MS)
    }

    private fun buildPlayer(): ExoPlayer {
        // Same data source as SharedPlayerManager: the streaming OkHttp client of the app.
        val dataSourceFactory = OkHttpDataSource.Factory(UnitVApp.instance.networkManager.streamingOkHttpClient)
        val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory)
        return ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build().apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Any state other than buffering hides the spinner, including ready, idle and
                    // ended.
                    loading.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                    if (playbackState == Player.STATE_ENDED) onPlaybackEnded()
                }

                // An error only hides the spinner and shows a toast; the activity stays open on
                // the failed item.
                override fun onPlayerError(error: PlaybackException) {
                    loading.visibility = View.GONE
                    Toast.makeText(this@PlayerActivity, "Não foi possível reproduzir o vídeo", Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /** Loads a URL; a saved position of 10 s or more is offered through the resume dialog. */
    private fun play(url: String, startMs: Long, episodeName: String) {
        val p = player ?: return
        // Cleared first, so ticks and onPause save nothing while the resume dialog waits or the
        // new item loads.
        started = false
        tvTitle.text = if (episodeName.isBlank()) title else "$title - $episodeName"
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        if (startMs >= PlaybackProgressStore.MIN_RESUME_MS) {
            // The item is prepared but held paused until the dialog answers; each answer ends in
            // begin.
            p.playWhenReady = false
            showResumePlaybackDialog(startMs, { begin(startMs) }, { begin(0L) })
        } else {
            // A negative start is clamped to 0, so begin skips the seek.
            begin(startMs.coerceAtLeast(0L))
        }
        // Sent on every play call, next episodes included, with the title text set above, so it
        // carries the episode name.
        UnitVApp.instance.repository.presencePing(MainActivity.getMacAddress(this), tvTitle.text.toString(), contentType)
    }

    private fun begin(positionMs: Long) {
        val p = player ?: return
        if (positionMs > 0L) p.seekTo(positionMs)
        p.playWhenReady = true
        // From here on, saveProgress is allowed to write.
        started = true
    }

    /** Saves position and duration under the current key (the store clears the start and end). */
    private fun saveProgress() {
        val p = player ?: return
        val key = progressKey ?: return
        if (!started) return
        PlaybackProgressStore.saveMs(this, key, p.currentPosition, p.duration)
    }

    private fun nextEpisode(): SeriesEpisodeRef? {
        // Ids are compared after trimming both sides. Example: ids ["1","2","3"] with current "2"
        // gives "3"; "3", or an id not in the list, gives null.
        val index = episodes.indexOfFirst { it.id.trim() == episodeId.trim() }
        return if (index >= 0) episodes.getOrNull(index + 1) else null
    }

    private fun onPlaybackEnded() {
        // Saves before anything else, so the finished item records its end position.
        saveProgress()
        // Movies always finish here, since their episode list is empty.
        if (nextEpisode() == null) {
            finish()
            return
        }
        nextContainer.visibility = View.VISIBLE
        findViewById<View>(R.id.btn_next_episode).requestFocus()
        countdown = NEXT_EPISODE_COUNTDOWN_S
        // Removed before posting, so a repeated ended event cannot run two countdowns at once.
        handler.removeCallbacks(countdownTick)
        handler.post(countdownTick)
    }

    private fun playNextEpisode() {
        // Reached from the countdown and the button; on the last episode it does nothing.
        val next = nextEpisode() ?: return
        handler.removeCallbacks(countdownTick)
        nextContainer.visibility = View.GONE
        // Must run before episodeId and progressKey change: afterwards it would write the old
        // position under the next episode's key.
        saveProgress()
        episodeId = next.id
        val key = PlaybackProgressStore.seriesEpisodeKey(seriesId, next.id)
        progressKey = key
        // Example: id "501" and ext "mp4" give "<base>501.mp4", started at that episode's own
        // stored position.
        play("$episodeBaseUrl${next.id}.${next.ext}", PlaybackProgressStore.getMs(this, key), next.title)
    }

    /** Audio and subtitle choice: each entry is a TrackSelectionConfig applied to its track type. */
    private fun showTrackDialog() {
        val p = player ?: return
        // Labels and choices grow in step, so the dialog's `which` index picks the matching
        // choice.
        val labels = mutableListOf<String>()
        val choices = mutableListOf<Pair<Int, TrackSelectionConfig>>()
        for (group in p.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_TEXT) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val format = group.getTrackFormat(i)
                val kind = if (group.type == C.TRACK_TYPE_AUDIO) "Áudio" else "Legenda"
                val mark = if (group.isTrackSelected(i)) "✓ " else ""
                // Label fallback: the track label, then its language, then its 1-based index in
                // the group.
                labels += "$mark$kind: ${format.label ?: format.language ?: (i + 1).toString()}"
                choices += group.type to TrackSelectionConfig.enable(group.mediaTrackGroup, i)
            }
        }
        labels += "Sem legendas"
        // Disables the whole text type, so no subtitle track is chosen.
        choices += C.TRACK_TYPE_TEXT to TrackSelectionConfig.disable()
        AlertDialog.Builder(this)
            .setTitle("Áudio e legendas")
            .setItems(labels.toTypedArray()) { _, which -> applyTrackSelection(choices[which].first, choices[which].second) }
            .show()
    }

    private fun applyTrackSelection(trackType: Int, config: TrackSelectionConfig) {
        val p = player ?: return
        // Choosing any track enables its type again, which undoes an earlier "Sem legendas".
        val builder = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(trackType, config.disable)
        val group = config.trackGroup
        if (!config.disable && group != null && config.trackIndex >= 0) {
            // setOverrideForType replaces any existing override of the same track type rather than
            // adding to it.
            builder.setOverrideForType(TrackSelectionOverride(group, config.trackIndex))
        }
        p.trackSelectionParameters = builder.build()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The remote's menu key opens the audio and subtitle choice.
        if (keyCode == KeyEvent.KEYCODE_MENU) { showTrackDialog(); return true }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // While the resume dialog waits, `started` is false and the player stays paused.
        if (started) player?.playWhenReady = true
    }

    override fun onPause() {
        // Saved before pausing, so the stored position is the moment the screen was left.
        saveProgress()
        player?.playWhenReady = false
        super.onPause()
    }

    override fun onDestroy() {
        // Stops both ticks, so none runs against the released player.
        handler.removeCallbacksAndMessages(null)
        // The view is detached before release, so it never holds a released player.
        playerView.player = null
        player?.release()
        player = null
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }

    companion object {
        private const val SAVE_INTERVAL_MS = 10_000L
        private const val NEXT_EPISODE_COUNTDOWN_S = 10
    }
}
