package tv.soldefen.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

public class PlayerScreenKtExternalSyntheticLambda15(val list: List<*>, val player: ExoPlayer, val state: MutableState<*>, val state1: MutableState<*>, val map: Map<*, *>, val state2: MutableIntState, val state3: MutableState<*>, val state4: MutableState<*>, val state5: MutableState<*>, val state6: MutableIntState) : Function0<Any?> {
    public override fun invoke(): Any? {
        // Arguments go out in field order, list before player. The target's parameter order must
        // match exactly.
        return PlayerScreenKt.playerScreenLambda15(list, player, state, state1, map, state2, state3, state4, state5, state6);
    }
}
