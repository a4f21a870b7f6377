/*
 * A callback that records an incomplete movie fetch by setting the shared flag holder to true.
 */
package com.galrebex

import kotlin.jvm.internal.Ref

internal class LowRamVodIncompleteFlag(
    private val incomplete: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() = markIncomplete()

    private fun markIncomplete() {
        incomplete.element = true
    }
}
