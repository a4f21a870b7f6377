/*
 * One page of games plus its paging counters and a next-page flag.
 */
package com.galrebex

data class RetroGamesPage(
    val games: List<RetroGame>,
    val page: Int,
    val limit: Int,
    val total: Int,
    val totalPages: Int,
    val hasNext: Boolean
)
