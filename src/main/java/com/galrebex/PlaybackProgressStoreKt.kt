@file:JvmName("PlaybackProgressStoreKt")

package com.galrebex

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.showResumePlaybackDialog(
    positionMs: Long,
    onContinue: () -> Unit,
    onFromStart: () -> Unit
) {
    val time = PlaybackProgressStore.formatResumeLabel(positionMs)
    // Cancelling the dialog calls onFromStart, the same as the negative button, so cancelling
    // still leads to one of the two outcomes.
    AlertDialog.Builder(this)
        .setTitle("Continuar de onde parou?")
        .setMessage("Há uma reprodução salva aos $time.\n\nDeseja continuar de onde parou?")
        .setPositiveButton("Sim") { _, _ -> onContinue() }
        .setNegativeButton("Não") { _, _ -> onFromStart() }
        .setOnCancelListener { onFromStart() }
        .setCancelable(true)
        .show()
}
