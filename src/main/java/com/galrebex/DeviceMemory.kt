/*
 * Classifies the device's memory from ActivityManager figures and shrinks image sizes, card
 * counts, grid spans and startup delays when it counts as very low on RAM. Both flags combine the
 * OS low-RAM flag, total RAM and app heap class, are computed once, and are then served from
 * volatile fields. Every ActivityManager read is guarded and returns a fixed value on error.
 */
package com.galrebex

import android.app.ActivityManager
import android.content.Context

object DeviceMemory {
    private const val LOW_TOTAL_RAM_MB = 2_000L
    private const val VERY_LOW_TOTAL_RAM_MB = 1_400L

    @Volatile private var cachedLowRam: Boolean? = null
    @Volatile private var cachedVeryLowRam: Boolean? = null

    /**
     * Per-app heap limit in MB. 128 is returned when the service is missing or the call throws,
     * and that value alone makes computeLowRam report low.
     */
    fun memoryClassMb(context: Context): Int = try {
        val am = context.applicationContext
            .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.memoryClass ?: 128
    } catch (_: Exception) {
        128
    }

    fun largeMemoryClassMb(context: Context): Int = try {
        val am = context.applicationContext
            .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.largeMemoryClass ?: memoryClassMb(context)
    } catch (_: Exception) {
        memoryClassMb(context)
    }

    /** Total physical RAM in MiB — not the same as Java heap / memoryClass. */
    fun totalRamMb(context: Context): Long = try {
        val am = context.applicationContext
            .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val info = ActivityManager.MemoryInfo()
        am?.getMemoryInfo(info)
        // Converts bytes to MiB, so 2,147,483,648 bytes gives 2048. Zero means unknown, and the
        // 1.. ranges in the compute methods then skip the RAM test.
        if (info.totalMem > 0L) info.totalMem / (1024L * 1024L) else 0L
    } catch (_: Exception) {
        0L
    }

    /**
     * OS low-RAM flag OR total RAM at or below ~2 GB, or a tight app heap.
     * Cached after first call.
     */
    fun isLowRam(context: Context): Boolean {
        // The context of the first call fixes the answer. Later contexts are never consulted.
        cachedLowRam?.let { return it }
        val result = computeLowRam(context)
        cachedLowRam = result
        return result
    }

    /** Stricter variant of [isLowRam], cached the same way. */
    fun isVeryLowRam(context: Context): Boolean {
        cachedVeryLowRam?.let { return it }
        val result = computeVeryLowRam(context)
        cachedVeryLowRam = result
        return result
    }

    private fun computeLowRam(context: Context): Boolean = try {
        val am = context.applicationContext
            .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Any one test is enough, so a 4 GB device with a 128 MB heap class still counts as low.
        val total = totalRamMb(context)
        (am?.isLowRamDevice == true) ||
            (total in 1..LOW_TOTAL_RAM_MB) ||
            (memoryClassMb(context) <= 128)
    } catch (_: Exception) {
        memoryClassMb(context) <= 128
    }

    private fun computeVeryLowRam(context: Context): Boolean = try {
        val am = context.applicationContext
            .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val total = totalRamMb(context)
        (am?.isLowRamDevice == true) ||
            (total in 1..VERY_LOW_TOTAL_RAM_MB) ||
            (memoryClassMb(context) <= 96)
    } catch (_: Exception) {
        // Unlike computeLowRam, an error here classes the device as very low.
        true
    }

    fun imageWidth(context: Context, requested: Int = 320): Int =
        if (isVeryLowRam(context)) requested.coerceAtMost(240) else requested

    fun imageHeight(context: Context, requested: Int = 180): Int =
        if (isVeryLowRam(context)) requested.coerceAtMost(160) else requested

    fun cardLimit(context: Context, normal: Int): Int =
        if (isVeryLowRam(context)) normal.coerceAtMost(8) else normal

    fun posterGridSpan(context: Context, desiredCardWidthDp: Int = 154): Int {
        val metrics = context.resources.displayMetrics
        // For example, 1080 px at density 2.625 is 411 dp, and 411 / 154 gives 2, which is raised
        // to the minimum of 3. A 1920 dp width gives 12, which is capped at 7, or at 5 on very low
        // RAM.
        val widthDp = (metrics.widthPixels / metrics.density).toInt()
        val minSpan = 3
        val maxSpan = if (isVeryLowRam(context)) 5 else 7
        return (widthDp / desiredCardWidthDp).coerceIn(minSpan, maxSpan)
    }

    fun startupDelayMs(context: Context, normal: Long, lowRam: Long): Long =
        if (isVeryLowRam(context)) lowRam else normal
}
