/*
 * Orders episodes by id, mapping a missing id to an empty string.
 */
package com.galrebex

private object EpisodeIdSortKey : (Episode) -> Comparable<*> {
    override fun invoke(episode: Episode): Comparable<*> {
        return episode.id ?: ""
    }
}
