/*
 * Sets the shared incomplete flag to true on each call and never clears it.
 */
package com.galrebex

import kotlin.jvm.internal.Ref

class SeriesIncompleteFlagSetter(
    private val incomplete: Ref.BooleanRef,
) : () -> Unit {
    override fun invoke() {
        incomplete.element = true
    }
}
