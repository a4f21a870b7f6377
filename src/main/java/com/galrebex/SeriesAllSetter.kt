package com.galrebex

/**
 * Stateless, so one shared instance serves every caller.
 */
object SeriesAllSetter : (List<SeriesStream>) -> Unit {
    override fun invoke(p1: List<SeriesStream>) {
        DataHolder.allSeries = p1
    }
}
