/*
 * Holds one on/off flag per named tab and answers whether a tab key is enabled.
 */
package com.galrebex

data class TabsVisibility(
    val novidades: Int = 1,
    val canais: Int = 1,
    val filmes: Int = 1,
    val series: Int = 1,
    val anime: Int = 1,
    val novelas: Int = 1,
    val kids: Int = 1,
    val futebol: Int = 1
) {
    /**
     * Only a value of exactly 1 enables a tab, so 0 or 2 hides it. Any unlisted key, such as
     * "musica", returns true.
     */
    fun isEnabled(key: String): Boolean {
        return when (key) {
            "novidades" -> novidades == 1
            "canais" -> canais == 1
            "filmes" -> filmes == 1
            "series" -> series == 1
            "anime" -> anime == 1
            "novelas" -> novelas == 1
            "kids" -> kids == 1
            "futebol" -> futebol == 1
            else -> true
        }
    }
}
