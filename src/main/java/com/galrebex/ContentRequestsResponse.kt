/*
 * Holds a success flag, a request list (empty by default) and an optional message.
 */
package com.galrebex

data class ContentRequestsResponse(
    val success: Boolean = false,
    val requests: List<ContentRequestItem> = emptyList(),
    val message: String? = null
)
