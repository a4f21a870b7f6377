/*
 * Data holder for one banner; field names match snake_case keys directly.
 */
package com.galrebex

data class BannerItem(
    val id: Int = 0,
    val title: String? = null,
    val image_url: String? = null,
    val active: Int = 1,
    val sort_order: Int = 0
)
