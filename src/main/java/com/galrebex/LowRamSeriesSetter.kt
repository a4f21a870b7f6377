/*
 * Publishes a series snapshot by replacing the whole shared series list.
 */
package com.galrebex

internal object LowRamSeriesSetter : (List<SeriesStream>) -> Unit {
    override fun invoke(series: List<SeriesStream>) {
        DataHolder.allSeries = series
    }
}
