/*
 * Holds one history or favorites entry; timestamp defaults to its creation time.
 */
package com.galrebex

data class HistoryItem(
    val id: Int,
    val name: String,
    val icon: String?,
    val type: ContentType,
    val timestamp: Long = System.currentTimeMillis(),
    val container: String? = null,
    val categoryId: String? = null
)
