package com.galrebex

/**
 * Three ordered cards; a slot is null when too few series exist.
 */
internal data class SeriesShowcase(
    val c1: SeriesStream?,
    val c2: SeriesStream?,
    val c3: SeriesStream?
)
