/*
 * Keeps a pair whose search text contains q, case-sensitively; an empty q keeps every pair.
 */
package com.galrebex

import kotlin.Pair

internal class ChannelQueryContainsFilter(private val q: String) : (Pair<LiveStream, String>) -> Boolean {
    override fun invoke(pair: Pair<LiveStream, String>): Boolean = q in pair.second
}
