/*
 * Holds up to three series for the home showcase; a slot is null when too few were found.
 */
package com.galrebex

internal data class SeriesShowcase(
    val card1: SeriesStream?,
    val card2: SeriesStream?,
    val card3: SeriesStream?
)
