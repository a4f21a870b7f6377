/*
 * Plays a muted, looping video preview inside a focused game tile after a short delay, while the
 * tile's cover image and badge text show the current state. schedule posts a delayed start on the
 * main looper, start attaches one shared PlayerView and ExoPlayer to the given host, and
 * detachPreview takes them back out and restores the cover. A generation counter, bumped by every
 * scheduling or stopping call, lets a delayed start tell that it has been superseded. onPause
 * frees the player, and release also drops the view and every posted callback.
 */
package com.galrebex

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class RetroVideoPreviewController(private val activity: Activity) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * The RAM tiers only lengthen the delay before a preview starts.
     */
    private val lowRam = DeviceMemory.isLowRam(activity)
    private val veryLowRam = DeviceMemory.isVeryLowRam(activity)
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var activeHost: FrameLayout? = null
    /**
     * Host, cover and badge of the tile now showing the preview; the player listener reads these
     * fields rather than its own captures, so it updates whichever tile is current.
     */
    private var activeCover: ImageView? = null
    private var activeBadge: TextView? = null
    private var pending: Runnable? = null
    /**
     * Rises on every schedule and stop; a delayed start runs only if its captured value still
     * matches.
     */
    private var generation = 0

    fun schedule(game: RetroGame, focusView: View, host: FrameLayout, cover: ImageView, badge: TextView) {
        generation++
        val token = generation
        cancelPending()
        // Any preview on a previous tile is torn down before this tile is handled.
        detachPreview(stopMedia = true)

        // Tiles without a video show only the cover with no badge, and nothing is posted.
        if (!game.hasVideo || game.videoUrl.isBlank()) {
            badge.visibility = View.GONE
            cover.visibility = View.VISIBLE
            return
        }

        badge.text = "▶ VÍDEO"
        badge.visibility = View.VISIBLE
        cover.visibility = View.VISIBLE
        // Example: on a very-low-RAM device the start waits 760 ms, so a new schedule within that
        // time cancels it before any player work happens.
        val delay = when {
            veryLowRam -> 760L
            lowRam -> 620L
            else -> 480L
        }
        val starter = Runnable {
            pending = null
            // A newer request or a closing activity makes this one stale.
            if (token != generation || activity.isFinishing || activity.isDestroyed) return@Runnable
            // The tile must also still be attached and still hold focus when the delay ends.
            if (!focusView.isAttachedToWindow || !focusView.hasFocus()) return@Runnable
            start(game.videoUrl, host, cover, badge)
        }
        pending = starter
        main.postDelayed(starter, delay)
    }

    fun stopForHost(host: FrameLayout) {
        // Acts only when this host holds the attached view; while a start is still pending,
        // activeHost is null, so this call leaves that start posted.
        if (activeHost === host) {
            generation++
            cancelPending()
            detachPreview(stopMedia = true)
        }
    }

    fun onFastNavigation() {
        generation++
        cancelPending()
        detachPreview(stopMedia = true)
    }

    private fun start(url: String, host: FrameLayout, cover: ImageView, badge: TextView) {
        // Built once on the application context and reused; zero volume and single-item repeat
        // give a silent loop.
        val exo = player ?: ExoPlayer.Builder(activity.applicationContext).build().also { created ->
            created.volume = 0f
            created.repeatMode = Player.REPEAT_MODE_ONE
            created.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // The cover is hidden only once frames are ready and play is requested, so it
                    // stays up while the stream buffers.
                    if (playbackState == Player.STATE_READY && created.playWhenReady) {
                        activeCover?.visibility = View.INVISIBLE
                        activeBadge?.text = "▶ PRÉVIA"
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    activeCover?.visibility = View.VISIBLE
                    activeBadge?.text = "▶ VÍDEO"
                    detachPreview(stopMedia = true)
                }
            })
            player = created
        }
        // Built once; controls, buffering indicator and focus are off so it does not take focus
        // from the tile, and a transparent shutter lets the cover show behind it.
        val view = playerView ?: PlayerView(activity).apply {
            useController = false
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            setShutterBackgroundColor(Color.TRANSPARENT)
            isFocusable = false
            isClickable = false
        }.also { created -> playerView = created }

        (view.parent as? ViewGroup)?.removeView(view)
        view.player = exo
        // Index is min(1, childCount): an empty host gets the view at 0, otherwise it sits just
        // above the first child.
        host.addView(view, 1.coerceAtMost(host.childCount), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activeHost = host
        activeCover = cover
        activeBadge = badge
        cover.visibility = View.VISIBLE
        badge.text = "CARREGANDO…"
        badge.visibility = View.VISIBLE

        // Stopping and clearing first discards whatever the shared player held for the previous
        // tile.
        exo.stop()
        exo.clearMediaItems()
        exo.setMediaItem(MediaItem.fromUri(url))
        exo.prepare()
        exo.playWhenReady = true
    }

    private fun cancelPending() {
        pending?.let(main::removeCallbacks)
        pending = null
    }

    private fun detachPreview(stopMedia: Boolean) {
        activeCover?.visibility = View.VISIBLE
        // Badge text is reset only while the badge is showing, so a hidden badge stays hidden.
        activeBadge?.takeIf { it.visibility == View.VISIBLE }?.text = "▶ VÍDEO"
        playerView?.apply {
            // Unbinding before removal lets the same view be attached to another host later.
            player = null
            (parent as? ViewGroup)?.removeView(this)
        }
        if (stopMedia) {
            player?.apply {
                playWhenReady = false
                stop()
                clearMediaItems()
            }
        }
        activeHost = null
        activeCover = null
        activeBadge = null
    }

    fun onPause() {
        generation++
        cancelPending()
        detachPreview(stopMedia = true)
        // The next start builds a fresh player and binds it to the kept view.
        player?.release()
        player = null
    }

    fun release() {
        onPause()
        playerView = null
        // Clearing all handler messages also removes runnables not tracked in pending.
        main.removeCallbacksAndMessages(null)
    }
}
