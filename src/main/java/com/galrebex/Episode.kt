/*
 * Holds one episode as Gson reads it from JSON. Season and episode number go through
 * LenientIntTypeAdapter, and the extra details sit in a nested EpisodeInfo.
 */
package com.galrebex

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class Episode(
    @SerializedName("id") val id: String?, 
    @SerializedName("season") @JsonAdapter(LenientIntTypeAdapter::class) val season: Int?,
    @SerializedName("episode_num") @JsonAdapter(LenientIntTypeAdapter::class) val episodeNum: Int?,
    @SerializedName("title") val title: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("info") val info: EpisodeInfo?
)
