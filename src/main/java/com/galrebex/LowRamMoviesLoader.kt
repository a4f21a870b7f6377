/*
 * Loads the global movie list by passing the API service and stored credentials to the repository.
 */
package com.galrebex

class LowRamMoviesLoader(
    private val repository: DataRepository,
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String,
) {
    suspend operator fun invoke(): List<VodStream> =
        repository.fetchGlobalMovies(api, user, pass)
}
