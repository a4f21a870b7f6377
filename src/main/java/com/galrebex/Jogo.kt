package com.galrebex

import com.google.gson.annotations.SerializedName

/**
 * One football game as the football API sends it. A data class with defaults everywhere, because
 * Gson needs a no-arg constructor and the screen compares whole lists to skip unchanged refreshes.
 * Numbers the server may send as JSON numbers (score, round) are read into Strings, which Gson
 * accepts.
 */
data class Jogo(
    @SerializedName("id_evento") val idEvento: String? = null,
    @SerializedName("liga") val liga: String? = null,
    // "yyyy-MM-dd" (or "dd/MM/yyyy", "dd/MM"); "HH:mm" or "HH:mm:ss".
    @SerializedName("data") val data: String? = null,
    @SerializedName("hora") val hora: String? = null,
    @SerializedName("rodada") val rodada: String? = null,
    @SerializedName("time_casa") val timeCasa: String? = null,
    @SerializedName("time_fora") val timeFora: String? = null,
    @SerializedName("logo_casa") val logoCasa: String? = null,
    @SerializedName("logo_fora") val logoFora: String? = null,
    @SerializedName("canais") val canais: List<String>? = null,
    @SerializedName("logo_canal") val logoCanal: String? = null,
    @SerializedName("estadio") val estadio: String? = null,
    // "agendado", "ao_vivo"/"live" or "encerrado"/"finished".
    @SerializedName("status") val status: String? = null,
    @SerializedName("placar_casa") val placarCasa: String? = null,
    @SerializedName("placar_fora") val placarFora: String? = null
) {
    /** The channels as one display line; "" when none is known. */
    fun canaisTexto(): String =
        canais.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ")

    /** "2 × 1" once both sides have a score; null before the game has one. */
    fun placarTexto(): String? {
        val casa = placarCasa?.trim().orEmpty()
        val fora = placarFora?.trim().orEmpty()
        if (casa.isEmpty() || fora.isEmpty()) return null
        return "$casa × $fora"
    }
}
