package com.galrebex

/** The panel's message for every user (config field `global_notice`). */
data class GlobalNotice(
    val enabled: Int = 0,
    val title: String? = null,
    val message: String? = null,
    val image_url: String? = null,
    val duration_seconds: Int = 0
) {
    val isActive: Boolean
        get() = enabled == 1 && (!message.isNullOrBlank() || !image_url.isNullOrBlank())
}
