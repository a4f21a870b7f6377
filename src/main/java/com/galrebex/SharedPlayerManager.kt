/*
 * Keeps one ExoPlayer for the process and moves it between PlayerView instances, so a channel
 * keeps playing as screens change. getOrCreate builds it lazily on the first attachToView or
 * playChannel call. attachToView binds it to the newest view and unbinds the previous one.
 * playChannel loads a channel URL unless that same stream is already playing or buffering.
 * currentChannelId and currentUrl record what was last loaded; stop and release reset them.
 */
package com.galrebex

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

object SharedPlayerManager {

    private const val TAG = "SharedPlayerManager"
    private var player: ExoPlayer? = null
    private var activeView: PlayerView? = null
    private var currentChannelId: Int = -1
    private var currentUrl: String = ""

    /**
     * Streams go through the OkHttp client from the app's network manager, and the long-lived
     * player holds the application context rather than the caller's.
     */
    private fun buildPlayer(context: Context): ExoPlayer {
        val appCtx = context.applicationContext
        val dataSourceFactory = OkHttpDataSource.Factory(
            UnitVApp.instance.networkManager.streamingOkHttpClient
        )
        val mediaSourceFactory = DefaultMediaSourceFactory(appCtx)
            .setDataSourceFactory(dataSourceFactory)

        return ExoPlayer.Builder(appCtx)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Notifies the registered external callback
                        SharedPlayerManager.onPlaybackStateChanged?.invoke(playbackState)
                    }
                    // Waits 3000 ms on the main looper, then prepares and plays again only if a
                    // player exists and is not playing; after release, player is null and the
                    // block does nothing.
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "Erro: ${error.message}")
                        // Tries to resume playback after 3 seconds
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (player?.isPlaying == false) {
                                player?.prepare()
                                player?.play()
                            }
                        }, 3000)
                    }
                })
            }
    }

    /**
     * Only one external listener is kept: assigning replaces the previous one, and release clears
     * it.
     */
    var onPlaybackStateChanged: ((Int) -> Unit)? = null

    private fun getOrCreate(context: Context): ExoPlayer {
        if (player == null) player = buildPlayer(context)
        return player!!
    }

    fun attachToView(context: Context, newView: PlayerView) {
        val p = getOrCreate(context)

        normalizePlayerView(newView)

        // For the same view, it rebinds only if the view's player was cleared elsewhere, and it
        // skips the cleanup of an old view.
        if (activeView == newView) {
            if (newView.player !== p) newView.player = p
            // Forces a re-layout on the same view
            newView.requestLayout()
            return
        }

        newView.player = p
        newView.requestLayout()

        // The old view is unbound only after the new one is bound; clearing a view's player does
        // not stop playback.
        val old = activeView
        if (old != null && old != newView) {
            old.player = null
        }
        activeView = newView
        Log.d(TAG, "Player transferido para nova view")
    }

    /**
     * Every attached view gets no controls, a stretch-to-fill resize mode and match-parent size;
     * the view must already have layout params, since apply edits the existing object.
     */
    private fun normalizePlayerView(view: PlayerView) {
        view.useController = false
        view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        view.layoutParams = view.layoutParams.apply {
            width  = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * Only the active view is unbound; passing an older view does nothing, and playback continues
     * without a view.
     */
    fun detachView(view: PlayerView) {
        if (activeView == view) {
            view.player = null
            activeView = null
        }
    }

    fun playChannel(
        context: Context,
        channel: LiveStream,
        dns: String,
        user: String,
        pass: String
    ): Boolean {
        val p = getOrCreate(context)
        val newUrl = "$dns/live/$user/$pass/${channel.streamId}.m3u8"

        // Skips the reload only when both id and URL match and the player is playing or buffering;
        // a paused, ended or idle match is loaded again.
        if (channel.streamId == currentChannelId && currentUrl == newUrl) {
            if (p.isPlaying || p.playbackState == Player.STATE_BUFFERING) {
                Log.d(TAG, "Já tocando: ${channel.name}")
                return false
            }
        }

        currentChannelId = channel.streamId
        currentUrl = newUrl

        p.setMediaItem(MediaItem.fromUri(newUrl))
        p.prepare()
        p.playWhenReady = true

        Log.d(TAG, "Play: ${channel.name}")
        return true
    }

    /**
     * Unlike playChannel's check, STATE_READY also counts here, so a paused channel still reports
     * true.
     */
    fun isPlayingChannel(streamId: Int): Boolean {
        return currentChannelId == streamId && (player?.isPlaying == true || player?.playbackState == Player.STATE_BUFFERING || player?.playbackState == Player.STATE_READY)
    }

    /** Returns true when the player is buffering or idle (not playing). */
    fun isBufferingOrIdle(): Boolean {
        val p = player ?: return false
        return p.playbackState == Player.STATE_BUFFERING || p.playbackState == Player.STATE_IDLE
    }

    fun getCurrentChannelId(): Int = currentChannelId

    /**
     * These only toggle playWhenReady and keep the loaded item and channel id.
     */
    fun pause() { player?.playWhenReady = false }
    fun resume() { player?.playWhenReady = true }

    /**
     * Resetting to -1 and "" means the next playChannel never matches, so it reloads; the player
     * and its view stay.
     */
    fun stop() {
        player?.stop()
        currentChannelId = -1
        currentUrl = ""
    }

    fun release() {
        activeView?.player = null
        activeView = null
        player?.release()
        player = null
        currentChannelId = -1
        currentUrl = ""
        onPlaybackStateChanged = null
        Log.d(TAG, "Player liberado")
    }
}
