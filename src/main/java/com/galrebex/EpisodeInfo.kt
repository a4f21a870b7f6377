/*
 * Holds an episode's extra details for Gson. The image field is filled from movie_image or from
 * any of seven alternate JSON keys.
 */
package com.galrebex

import com.google.gson.annotations.SerializedName

data class EpisodeInfo(
    @SerializedName(value = "movie_image", alternate = ["cover", "stream_icon", "cover_big", "poster", "image", "thumbnail", "icon"]) 
    val movieImage: String?, 
    @SerializedName("plot") val plot: String?, 
    @SerializedName("duration") val duration: String?,
    @SerializedName("rating") val rating: String?
)
