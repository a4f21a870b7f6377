package com.galrebex

/** Resposta da classificação de uma liga. */
data class ClassificationResponse(
    val classificacao: List<ClassificacaoItem>? = null,
    val atualizado_em: String? = null,
    val liga: String? = null,
    val slug: String? = null,
    val disponivel: Boolean? = null,
    val observacao: String? = null
)
