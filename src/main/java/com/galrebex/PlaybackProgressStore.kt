/*
 * Keeps per-item playback positions in a private SharedPreferences file, with each position key
 * paired with "_duration" and "_updated" sibling keys. saveMs decides whether to store or erase
 * progress, and clear always removes all three keys together. The readers return 0 for absent keys
 * and derive a percentage and a resume label from the stored values. A dialog extension asks
 * whether to resume or to start over.
 */
@file:JvmName("PlaybackProgressStoreKt")

package com.galrebex

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object PlaybackProgressStore {
    private const val PREFS = "playback_progress_v1"
    private const val MIN_PROGRESS_TO_SAVE_MS = 5_000L
    private const val END_MARGIN_MS = 45_000L
    const val MIN_RESUME_MS = 10_000L

    // Sentinel for an unknown duration.
    private const val TIME_UNSET = -9223372036854775807L

    fun vodKey(streamId: Int): String = "vod_$streamId"

    fun seriesEpisodeKey(seriesId: Int, episodeId: String): String =
        "series_${seriesId}_${episodeId.trim()}"

    private fun durationKey(key: String) = "${key}_duration"
    private fun updatedKey(key: String) = "${key}_updated"

    fun getMs(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0L)

    fun getDurationMs(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(durationKey(key), 0L)

    fun getUpdatedAt(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(updatedKey(key), 0L)

    fun getPercent(context: Context, key: String): Int {
        val duration = getDurationMs(context, key)
        val position = getMs(context, key)
        if (duration <= 0L || position <= 0L) return 0
        // The percentage is truncated, so 1,800,000 ms out of 5,400,000 ms gives 33.
        return ((position * 100L) / duration).toInt().coerceIn(0, 100)
    }

    fun allProgressEntries(context: Context): Map<String, Long> {
        val all = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
        return all
            .filterKeys { !it.endsWith("_duration") && !it.endsWith("_updated") }
            .mapNotNull { (k, v) -> (v as? Long)?.let { k to it } }
            .toMap()
    }

    fun saveMs(context: Context, key: String, positionMs: Long, durationMs: Long = TIME_UNSET) {
        // Positions under 5 s count as not started, and any earlier entry is erased.
        if (positionMs < MIN_PROGRESS_TO_SAVE_MS) {
            clear(context, key)
            return
        }
        // Within 45 s of the end counts as finished, so a 5,400,000 ms title clears at 5,355,000
        // ms or later.
        if (durationMs > 0L && durationMs != TIME_UNSET && positionMs >= durationMs - END_MARGIN_MS) {
            clear(context, key)
            return
        }
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        editor.putLong(key, positionMs)
        editor.putLong(updatedKey(key), System.currentTimeMillis())
        // When the duration is unknown, any duration stored earlier is left in place.
        if (durationMs > 0L && durationMs != TIME_UNSET) {
            editor.putLong(durationKey(key), durationMs)
        }
        editor.apply()
    }

    fun clear(context: Context, key: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(key)
            .remove(durationKey(key))
            .remove(updatedKey(key))
            .apply()
    }

    fun formatResumeLabel(ms: Long): String {
        // Minutes do not roll over into hours, so 3,725,000 ms gives "62:05".
        val totalSec = ms / 1000
        val m = totalSec / 60
        val s = totalSec % 60
        return "%d:%02d".format(m, s)
    }
}

fun AppCompatActivity.showResumePlaybackDialog(
    positionMs: Long,
    onContinue: () -> Unit,
    onFromStart: () -> Unit
) {
    val time = PlaybackProgressStore.formatResumeLabel(positionMs)
    AlertDialog.Builder(this)
        .setTitle("Continuar de onde parou?")
        .setMessage("Há uma reprodução salva aos $time.\n\nDeseja continuar de onde parou?")
        .setPositiveButton("Sim") { _, _ -> onContinue() }
        .setNegativeButton("Não") { _, _ -> onFromStart() }
        .setOnCancelListener { onFromStart() }
        .setCancelable(true)
        .show()
}
