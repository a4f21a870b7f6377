package com.galrebex

import com.google.gson.annotations.SerializedName

/**
 * One short-EPG entry. Xtream sends title and description in Base64 and the times as Unix seconds,
 * often as numeric strings, which Gson's Long adapter accepts.
 */
data class EpgListing(
    @SerializedName("id") val id: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("start_timestamp") val startTimestamp: Long? = null,
    @SerializedName("stop_timestamp") val stopTimestamp: Long? = null
)
