/*
 * Task that publishes home tabs for the account key built from dns, user and pass. It then runs
 * the optional onDone on the main handler.
 */
package com.galrebex

internal class ImageCatalogRefresh(
    private val repository: DataRepository,
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val onDone: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        repository.publishHomeTabs(
            UnitVApp.instance.applicationContext,
            repository.cacheAccountKey(dns, user, pass),
        )
        val done = onDone
        // The post happens even when onDone is null, because the null check runs later on the main
        // thread.
        repository.mainHandler.post {
            done?.invoke()
        }
    }
}
