package com.galrebex

/**
 * Every field is nullable, so callers must handle a missing banner, pick or id.
 */
data class NR(
    val banner: SeriesStream?,
    val p1: SeriesStream?,
    val p2: SeriesStream?,
    val globoCatId: String?,
    val intlCatId: String?
)
