package com.galrebex

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

// ── Data classes ─────────────────────────────────────────────────────────────
data class SeriesInfo(
    @SerializedName("name")               val name: String?,

    @SerializedName(value = "cover", alternate = ["stream_icon","movie_image","cover_big","poster","image","thumbnail","icon"])       val cover: String?,
    @SerializedName(value = "plot", alternate = ["description","overview"])              val plot: String?,
    @SerializedName("cast")                 val cast: String?,
    @SerializedName("director")             val director: String?,
    @SerializedName("genre")                val genre: String?,
    @SerializedName(value = "releaseDate", alternate = ["releasedate","release_date"])     val releaseDate: String?,
    @SerializedName("rating")               val rating: String?,
    @SerializedName("rating_5based")        val rating5based: String? = null,
    @SerializedName(value = "quality", alternate = ["video_quality"])             val quality: String? = null,
    @SerializedName(value = "audio", alternate = ["audio_codec","sound"])               val audio: String? = null,
    @JsonAdapter(LenientStringListTypeAdapter::class)
    @SerializedName("backdrop_path")        val backdropPath: List<String>?
)
