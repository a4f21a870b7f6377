package com.galrebex

import android.content.Context

/** Indexes the showcases, then publishes the home tabs for the current account. */
internal class IndexAndPublishHomeTabs(
    private val context: Context,
    private val repository: DataRepository,
    private val dns: String,
    private val user: String,
    private val pass: String
) {
    suspend fun run() {
        // Indexing finishes before tabs are published, with a cache key from this account's dns,
        // user and pass.
        ShowcaseIndexer.indexAll(context)
        repository.publishHomeTabs(context, repository.cacheAccountKey(dns, user, pass))
    }
}
