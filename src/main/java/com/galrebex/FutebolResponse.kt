/*
 * Parsed API reply in which every section is optional: game lists, hoje and amanha day sections, a
 * total and metadata, with the JSON key ao_vivo mapped to aoVivo.
 */
package com.galrebex

import com.google.gson.annotations.SerializedName

data class FutebolResponse(
    val jogos: List<Jogo>? = null,
    @SerializedName("ao_vivo")
    val aoVivo: List<Jogo>? = null,
    val encerrados: List<Jogo>? = null,
    val proximos: List<Jogo>? = null,
    val hoje: FutebolDiaResponse? = null,
    val amanha: FutebolDiaResponse? = null,
    val total: Int? = null,
    val atualizado_em: String? = null,
    val liga: String? = null,
    val slug: String? = null
)
