/*
 * Turns an EPG listing into a scheduled program for the given channel, saves it through
 * ScheduleManager, and shows a short confirmation toast with the title.
 */
package com.galrebex

import android.util.Base64
import android.widget.Toast

internal class ScheduleListingHandler(
    private val activity: MainActivity,
    private val channel: LiveStream
) : (EpgListing) -> Unit {
    override fun invoke(listing: EpgListing) {
        val programTitle = try {
            // Titles are read as Base64; if decoding throws, the raw title is used, and a null
            // title becomes empty.
            val decoded = Base64.decode(listing.title ?: "", Base64.DEFAULT)
            String(decoded, Charsets.UTF_8).trim()
        } catch (_: Exception) {
            listing.title ?: ""
        }

        ScheduleManager.add(
            activity,
            ScheduledProgram(
                channelId = channel.streamId,
                channelName = channel.name,
                channelLogo = channel.streamIcon,
                programTitle = programTitle,
                startTime = activity.formatTimestamp(listing.startTimestamp ?: 0L),
                endTime = activity.formatTimestamp(listing.stopTimestamp ?: 0L),
                startTimestamp = listing.startTimestamp ?: 0L
            )
        )

        Toast.makeText(activity, "Agendado: $programTitle", Toast.LENGTH_SHORT).show()
    }
}
