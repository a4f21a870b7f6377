/*
 * Wraps an optional success flag, an optional TabsVisibility and a ts value defaulting to 0.
 */
package com.galrebex

data class TabsVisibilityResponse(
    val success: Boolean? = null,
    val tabs_visibility: TabsVisibility? = null,
    val ts: Long = 0
)
