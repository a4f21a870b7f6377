/*
 * Callable that sets the shared catalogIncomplete flag to true when invoked.
 */
package com.galrebex

import java.util.concurrent.atomic.AtomicBoolean

private class MoviesIncompleteMarker(
    private val catalogIncomplete: AtomicBoolean,
) : () -> Unit {
    override fun invoke() {
        catalogIncomplete.set(true)
    }
}
