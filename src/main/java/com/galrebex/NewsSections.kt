/*
 * Holds three optional banner sections, each null when absent.
 */
package com.galrebex

data class NewsSections(
    val em_alta: BannerSection? = null,
    val mais_assistidos: BannerSection? = null,
    val mais_popular: BannerSection? = null
)
