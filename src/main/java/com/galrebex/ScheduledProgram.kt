/*
 * Holds one scheduled program as persisted by ScheduleManager; channelId with startTimestamp, in
 * seconds, identifies an entry.
 */
package com.galrebex

data class ScheduledProgram(
    val channelId: Int,
    val channelName: String,
    val channelLogo: String?,
    val programTitle: String,
    val startTime: String,
    val endTime: String,
    val startTimestamp: Long,
    val scheduledAt: Long = System.currentTimeMillis(), // when it was added
    val channelCategoryId: String? = null,
    val scheduleType: String? = null
)
