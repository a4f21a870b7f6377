/*
 * Publishes a movie snapshot by replacing the whole shared movie list.
 */
package com.galrebex

internal object LowRamMovieSetter : (List<VodStream>) -> Unit {
    override fun invoke(list: List<VodStream>) {
        DataHolder.allMovies = list
    }
}
