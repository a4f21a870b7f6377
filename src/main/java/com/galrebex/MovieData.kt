/*
 * Movie entry that Gson maps from JSON, with stream_id read through LenientIntTypeAdapter.
 */
package com.galrebex

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class MovieData(
    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("name") val name: String?
)
