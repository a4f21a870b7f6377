/*
 * Holds one day's date text, game count and games; every field may be null.
 */
package com.galrebex

data class FutebolDiaResponse(
    val data: String? = null,
    val total: Int? = null,
    val jogos: List<Jogo>? = null
)
