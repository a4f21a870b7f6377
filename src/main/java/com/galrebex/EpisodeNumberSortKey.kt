/*
 * Orders episodes by number; a missing number maps to Int.MAX_VALUE, so ascending sorts put it
 * last.
 */
package com.galrebex

private object EpisodeNumberSortKey : (Episode) -> Comparable<*> {
    override fun invoke(episode: Episode): Comparable<*> {
        return episode.episodeNum ?: Int.MAX_VALUE
    }
}
