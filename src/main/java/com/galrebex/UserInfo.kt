/*
 * Gson model for account user info. Its fields are nullable strings, so a missing key reads as
 * null, and auth goes through LenientIntTypeAdapter.
 */
package com.galrebex

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("username") val username: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("exp_date") val expDate: String?,
    @SerializedName("expiration") val expiration: String?,
    @SerializedName("is_trial") val isTrial: String?,
    @SerializedName("auth") @JsonAdapter(LenientIntTypeAdapter::class) val auth: Int? = null,
    @SerializedName("allowed_output_formats") val allowedOutputFormats: List<String>? = null
)
