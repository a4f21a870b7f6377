package com.galrebex

import com.google.gson.annotations.SerializedName

/** A live, VOD or series category of the IPTV server (`get_*_categories`). */
data class Category(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String,
    @SerializedName("parent_id") val parentId: String? = null
)
