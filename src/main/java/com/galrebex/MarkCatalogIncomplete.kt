/*
 * A no-argument action that flags the shared catalog as incomplete; calling it repeatedly is
 * harmless.
 */
package com.galrebex

import java.util.concurrent.atomic.AtomicBoolean

internal class MarkCatalogIncomplete(
    private val catalogIncomplete: AtomicBoolean,
) : () -> Unit {
    override fun invoke() {
        catalogIncomplete.set(true)
    }
}
