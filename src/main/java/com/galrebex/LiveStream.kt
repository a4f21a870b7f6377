/*
 * Holds one live stream entry, with fields bound to snake_case JSON keys by Gson.
 */
package com.galrebex

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class LiveStream(
    @SerializedName("name") val name: String,
    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val streamIcon: String?,

    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("stream_icon_fallback") val streamIconFallback: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,

    // Direct source + optional headers
    @SerializedName("direct_source") val directSource: String? = null,

    @SerializedName("http_user_agent") val httpUserAgent: String? = null,
    @SerializedName("http_referrer") val httpReferrer: String? = null,
    @SerializedName("http_origin") val httpOrigin: String? = null
)
