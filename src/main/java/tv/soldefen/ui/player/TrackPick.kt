package tv.soldefen.ui.player

import androidx.media3.common.TrackGroup

/** Une piste choisie : son groupe et son index dans ce groupe. */
private data class TrackPick(val group: TrackGroup, val index: Int)
