/*
 * Banner items plus a mode string, defaulting to "automatico" and an empty list.
 */
package com.galrebex

data class BannerSection(
    val mode: String = "automatico",
    val items: List<BannerItem> = emptyList()
)
