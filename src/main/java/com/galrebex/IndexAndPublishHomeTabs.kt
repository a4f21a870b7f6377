package com.galrebex

import android.content.Context

/** Indexe les vitrines puis publie les onglets d'accueil pour le compte courant. */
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
