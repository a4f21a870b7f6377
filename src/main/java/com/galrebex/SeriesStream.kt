package com.galrebex

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

// ── Data classes ─────────────────────────────────────────────────────────────
data class SeriesStream(
    @SerializedName(value = "name", alternate = ["title", "series_name"]) val name: String = "",
    @SerializedName("series_id")                      @JsonAdapter(LenientIntTypeAdapter::class)
    val seriesId: Int,
    @SerializedName(value = "cover", alternate = ["stream_icon","movie_image","cover_big","poster","image","thumbnail","icon"])
    val cover: String?,
    @JsonAdapter(LenientStringListTypeAdapter::class)
    @SerializedName("backdrop_path")          val backdropPath: List<String>? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("category_id")            val categoryId: String? = null,
    @SerializedName("category_name")          val categoryName: String? = null,
    @JsonAdapter(LenientStringListTypeAdapter::class)
    @SerializedName("category_ids")           val categoryIds: List<String>? = null
)
