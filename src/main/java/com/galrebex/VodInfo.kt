/*
 * Gson model for a VOD item's detail info. Most fields accept several JSON key names, so
 * differently named server fields land on one property. backdrop_path is read by
 * LenientStringListTypeAdapter into a list.
 */
package com.galrebex

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * If a response carries more than one of a field's key names, each is read into the same property,
 * so the later one in the JSON wins.
 */
data class VodInfo(
    @SerializedName(value = "plot", alternate = ["description", "overview"]) val plot: String?,
    @SerializedName("backdrop_path") @JsonAdapter(LenientStringListTypeAdapter::class) val backdropPath: List<String>? = null,
    @SerializedName(value = "movie_image", alternate = ["cover_big", "cover", "poster"]) val movieImage: String? = null,
    @SerializedName("cast") val cast: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName(value = "releaseDate", alternate = ["releasedate", "release_date"]) val releaseDate: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("rating_5based") val rating5based: String? = null,
    @SerializedName(value = "duration", alternate = ["runtime", "duration_secs"]) val duration: String?,
    @SerializedName(value = "quality", alternate = ["video_quality"]) val quality: String? = null,
    @SerializedName(value = "audio", alternate = ["audio_codec", "sound"]) val audio: String? = null
)
