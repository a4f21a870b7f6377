/*
 * Holds a profile's numeric id, name and avatar string.
 */
package com.galrebex

data class LocalProfile(
    val id: Long,
    val name: String,
    val avatar: String
)
