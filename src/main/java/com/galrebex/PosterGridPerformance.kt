/*
 * Chooses poster-grid sizing and caching numbers from DeviceMemory tiers. Very-low RAM is checked
 * before low RAM so that the stricter tier wins. The span count is delegated, with a default card
 * width of 154 dp.
 */
package com.galrebex

import android.content.Context

object PosterGridPerformance {

    fun spanCount(context: Context, desiredCardWidthDp: Int = 154): Int =
        DeviceMemory.posterGridSpan(context, desiredCardWidthDp)

    fun itemViewCacheSize(context: Context): Int = when {
        DeviceMemory.isVeryLowRam(context) -> 4
        DeviceMemory.isLowRam(context) -> 6
        else -> 10
    }

    fun recycledPoolSize(context: Context): Int = when {
        DeviceMemory.isVeryLowRam(context) -> 8
        DeviceMemory.isLowRam(context) -> 10
        else -> 14
    }

    fun initialPrefetchItemCount(context: Context): Int = when {
        DeviceMemory.isVeryLowRam(context) -> 2
        DeviceMemory.isLowRam(context) -> 3
        else -> 5
    }
}
