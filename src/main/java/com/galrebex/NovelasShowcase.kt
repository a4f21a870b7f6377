/*
 * Holds a banner, two picked series and two category ids; each may be null.
 */
package com.galrebex

data class NovelasShowcase(
    val banner: SeriesStream?,
    val pick1: SeriesStream?,
    val pick2: SeriesStream?,
    val globoCatId: String?,
    val intlCatId: String?
)
