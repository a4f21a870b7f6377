/*
 * Callable that sets the shared catalogIncomplete flag to true; repeated calls leave it true.
 */
package com.galrebex

import java.util.concurrent.atomic.AtomicBoolean

private class SeriesIncompleteMarker(
    private val catalogIncomplete: AtomicBoolean,
) : () -> Unit {
    override fun invoke() {
        catalogIncomplete.set(true)
    }
}
