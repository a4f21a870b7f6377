package com.galrebex

/**
 * One row of a league table. Strings throughout: the rows are shown as text ("-" when missing) and
 * Gson reads JSON numbers into String fields as well.
 */
data class ClassificacaoItem(
    val posicao: String? = null,
    val time: String? = null,
    val escudo: String? = null,
    val jogos: String? = null,
    val saldo: String? = null,
    val pontos: String? = null
)
