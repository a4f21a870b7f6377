/*
 * Callable task that publishes home tabs with the given context, for the account key built from
 * dns, user and pass.
 */
package com.galrebex

import android.content.Context

internal class RefreshCacheTask(
    private val repository: DataRepository,
    private val context: Context,
    private val dns: String,
    private val user: String,
    private val pass: String,
) : () -> Unit {
    override fun invoke() {
        repository.publishHomeTabs(context, repository.cacheAccountKey(dns, user, pass))
    }
}
