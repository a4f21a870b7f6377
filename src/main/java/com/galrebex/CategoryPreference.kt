/*
 * Holds a category's key, display name, sort position and visibility flag.
 */
package com.galrebex

data class CategoryPreference(
    val key: String = "",
    val display_name: String = "",
    val sort_order: Int = 0,
    val is_visible: Int = 1
)
