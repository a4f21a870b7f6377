/*
 * Turns a broadcast carrying a channel id into a launch of MainActivity, forwarding that id, an
 * optional category and a startup label.
 */
package com.galrebex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FootballScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val channelId = intent.getIntExtra("extra_open_channel_id", -1)
        // A missing extra yields the -1 default, so a missing, zero or negative id returns without
        // starting anything.
        if (channelId <= 0) {
            return
        }

        val categoria = intent.getStringExtra("extra_open_category_id")

        val activityIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                // NEW_TASK is required because a receiver's context is not an activity; CLEAR_TOP
                // with SINGLE_TOP reuses a running MainActivity instead of stacking another.
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_open_channel_id", channelId)
            if (!categoria.isNullOrBlank()) {
                putExtra("extra_open_category_id", categoria)
            }
            putExtra("STARTUP_LABEL", intent.getStringExtra("STARTUP_LABEL") ?: "")
        }

        context.startActivity(activityIntent)
    }
}
