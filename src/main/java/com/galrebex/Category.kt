package com.galrebex

import com.google.gson.annotations.SerializedName

/** A live, VOD or series category of the IPTV server (`get_*_categories`). */
data class Category(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") private val category_name: String,
    @SerializedName("parent_id") val parentId: String? = null,
    /** Name the panel's category preferences give the category (CategoryPreferencesManager). */
    val display_name: String? = null
) {
    /** The screens show categoryName, so the panel's name replaces the server's here. */
    val categoryName: String get() = display_name?.takeIf { it.isNotBlank() } ?: category_name
}
