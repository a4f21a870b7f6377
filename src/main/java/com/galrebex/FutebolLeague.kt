/*
 * Plain value for a league: nome, slug and destaque, all non-null strings.
 */
package com.galrebex

data class FutebolLeague(
    val nome: String,
    val slug: String,
    val destaque: String
)
