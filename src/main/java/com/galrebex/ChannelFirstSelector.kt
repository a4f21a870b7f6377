/*
 * Returns the LiveStream from a stream-and-search-text pair, dropping the text.
 */
package com.galrebex

import kotlin.Pair

internal object ChannelFirstSelector : (Pair<LiveStream, String>) -> LiveStream {
    override fun invoke(pair: Pair<LiveStream, String>) = pair.first
}
