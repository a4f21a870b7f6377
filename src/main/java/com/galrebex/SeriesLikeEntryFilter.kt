/*
 * Predicate keeping map entries keyed exactly "series", "novelas" or "anime".
 */
package com.galrebex

private val seriesLikeEntryFilter = fun(e: Map.Entry<String, List<ShowcaseDatabase.ShowcaseCard>>): Boolean =
    e.key == "series" || e.key == "novelas" || e.key == "anime"
