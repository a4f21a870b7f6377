/*
 * Model of an auto-login reply; @SerializedName maps the snake_case keys expiry_date,
 * profile_limit and account_type.
 */
package com.galrebex

import com.google.gson.annotations.SerializedName

data class AutoLoginResponse(
    val success: Boolean = false,
    val ready: Boolean = false,
    val waiting: Boolean = false,
    val reason: String? = null,
    val message: String? = null,
    val username: String? = null,
    val password: String? = null,

    @SerializedName("expiry_date")
    val expiryDate: String? = null,

    @SerializedName("profile_limit")
    val profileLimit: Int = 1,

    @SerializedName("account_type")
    val accountType: String? = null
) {
    /**
     * True only when success and ready are both set and neither username nor password is null,
     * empty or whitespace.
     */
    fun hasCredentials(): Boolean {
        return success && ready && !username.isNullOrBlank() && !password.isNullOrBlank()
    }
}
