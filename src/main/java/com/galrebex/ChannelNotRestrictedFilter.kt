/*
 * Keeps a LiveStream only when its categoryId is not among the restricted ids.
 */
package com.galrebex

internal class ChannelNotRestrictedFilter(private val restrictedIds: Set<String>) : (LiveStream) -> Boolean {
    override fun invoke(stream: LiveStream): Boolean =
        stream.categoryId !in restrictedIds
}
