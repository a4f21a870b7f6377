package com.galrebex

/**
 * A live listing kept by [LiveScheduleManager] (Gson JSON in LIVE_SCHEDULE_PREFS). Times are
 * epoch milliseconds; id tells entries apart for toggle and remove.
 */
data class LiveScheduleItem(
    val id: String,
    val channelName: String,
    val title: String,
    val startMs: Long,
    val endMs: Long
)
