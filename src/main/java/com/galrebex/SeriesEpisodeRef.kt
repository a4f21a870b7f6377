package com.galrebex

// ── Data classes ─────────────────────────────────────────────────────────────
data class SeriesEpisodeRef(
    val id: String,
    val ext: String,
    val title: String = ""
)
