package com.galrebex

import kotlin.ranges.coerceIn

/**
 * Trial settings for the login screen.
 */
data class LoginTrialConfig(
    val enabled: Int = 0,
    val days: Int = 1,
    val profiles: Int = 1
) {
    /**
     * Only exactly 1 turns the trial on. 0, 2 and negative values do not.
     */
    val isActive: Boolean get() = enabled == 1

    // Days clamped to 1..30
    fun daysSafe(): Int = days.coerceIn(1, 30)
}
