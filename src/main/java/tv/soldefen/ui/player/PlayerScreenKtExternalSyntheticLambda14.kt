package tv.soldefen.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Holds the state objects themselves, not their values, so each call sees whatever the states hold
 * at that moment.
 */
public class PlayerScreenKtExternalSyntheticLambda14(val player: ExoPlayer, val list: List<*>, val state: MutableState<*>, val state1: MutableState<*>, val map: Map<*, *>, val state2: MutableIntState, val state3: MutableState<*>, val state4: MutableState<*>) : Function0<Any?> {
    public override fun invoke(): Any? = PlayerScreenKt.playerScreenLambda14(player, list, state, state1, map, state2, state3, state4)
}
