/*
 * Replaces the shared holder's series list with the list it is given.
 */
package com.galrebex

object SeriesAllSetter : (List<SeriesStream>) -> Unit {
    override fun invoke(series: List<SeriesStream>) {
        DataHolder.allSeries = series
    }
}
