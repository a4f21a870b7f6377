package com.galrebex

import com.google.gson.annotations.SerializedName

/** Resposta do login do cliente: active, reason, profile_limit, expiry_date, account_type. */
data class ClientLoginResponse(
    val success: Boolean = false,
    val active: Boolean = false,
    val reason: String? = null,
    val message: String? = null,
    val username: String? = null,
    @SerializedName("profile_limit") val profileLimit: Int = 1,
    @SerializedName("expiry_date") val expiryDate: String? = null,
    @SerializedName("account_type") val accountType: String? = null
)
