/*
 * Keeps fetched games and standings in process-wide mutable fields and string-keyed maps; null
 * means nothing is cached yet, and clear() empties everything.
 */
package com.galrebex

object FutMemCache {
    var today: List<Jogo>? = null
    var tomorrow: List<Jogo>? = null
    var live: List<Jogo>? = null
    var table: List<ClassificacaoItem>? = null
    val leagueGames: MutableMap<String, List<Jogo>> = mutableMapOf()
    val tables: MutableMap<String, List<ClassificacaoItem>> = mutableMapOf()

    fun clear() {
        today = null
        tomorrow = null
        live = null
        table = null
        leagueGames.clear()
        tables.clear()
    }
}
