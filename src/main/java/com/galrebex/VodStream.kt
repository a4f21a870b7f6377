/*
 * Gson model of one VOD row from an Xtream list; the alternate names let name and icon come from
 * any of several JSON keys, and when several are present Gson keeps the last one read.
 */
package com.galrebex

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * category_id and category_ids map to separate fields, so a row may fill either, both or neither.
 */
data class VodStream(
    @SerializedName(value = "name", alternate = ["title", "movie_name"])
    val name: String = "",
    @SerializedName("stream_id")
    @JsonAdapter(LenientIntTypeAdapter::class)
    val streamId: Int,
    @SerializedName(
        value = "stream_icon",
        alternate = ["cover", "movie_image", "cover_big", "poster", "image", "thumbnail", "icon"],
    )
    val streamIcon: String? = null,
    /** Xtream "backdrop_path", read leniently into a list of strings. */
    @JsonAdapter(LenientStringListTypeAdapter::class)
    @SerializedName("backdrop_path")
    val backdropPath: List<String>? = null,
    @SerializedName("container_extension")
    val containerExtension: String? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("category_id")
    val categoryId: String? = null,
    @JsonAdapter(LenientStringListTypeAdapter::class)
    @SerializedName("category_ids")
    val categoryIds: List<String>? = null,
)
