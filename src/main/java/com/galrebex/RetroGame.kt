/*
 * Holds one game's catalogue record as an immutable value; every field has a default, so a record
 * can be built with no arguments.
 */
package com.galrebex

/**
 * hasDownload and hasVideo are stored flags, not derived from whether downloadUrl or videoUrl is
 * empty.
 */
data class RetroGame(
    val id: Int = 0,
    val title: String = "",
    val slug: String = "",
    val shortDescription: String = "",
    val description: String = "",
    val coverImage: String = "",
    val platform: String = "",
    val genre: String = "",
    val releaseYear: Int = 0,
    val developer: String = "",
    val fileSize: String = "",
    val rating: Double = 0.0,
    val version: String = "",
    val videoUrl: String = "",
    val manualUrl: String = "",
    val downloadUrl: String = "",
    val hasDownload: Boolean = false,
    val hasVideo: Boolean = false
)
