/*
 * Holds one track choice, either disabled or enabled with a group and index. The factories keep
 * disable consistent with the other fields, and -1 marks no index.
 */
package com.galrebex

import androidx.media3.common.TrackGroup

data class TrackSelectionConfig(
    val disable: Boolean,
    val trackGroup: TrackGroup? = null,
    val trackIndex: Int = -1
) {
    companion object {
        fun disable(): TrackSelectionConfig = TrackSelectionConfig(disable = true)

        fun enable(trackGroup: TrackGroup, trackIndex: Int): TrackSelectionConfig =
            TrackSelectionConfig(disable = false, trackGroup = trackGroup, trackIndex = trackIndex)
    }
}
