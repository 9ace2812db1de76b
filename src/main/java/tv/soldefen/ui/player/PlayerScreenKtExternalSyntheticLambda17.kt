package tv.soldefen.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Takes no arguments, so every input is captured here. The states and the IntArray are shared
 * references, so writes the target makes persist across calls.
 */
public class PlayerScreenKtExternalSyntheticLambda17(val player: ExoPlayer, val list: List<*>, val map: Map<*, *>, val set: Set<*>, val map1: Map<*, *>, val function: Function1<*, *>, val state: MutableState<*>, val state1: MutableState<*>, val map2: Map<*, *>, val map3: Map<*, *>, val scope: CoroutineScope, val state2: MutableState<*>, val state3: MutableState<*>, val function1: Function6<*, *, *, *, *, *, *>, val function2: Function4<*, *, *, *, *>, val function3: Function3<*, *, *, *>, val ints: IntArray, val state4: MutableState<*>, val state5: MutableState<*>, val state6: MutableIntState) : Function0<Any?> {
    public override fun invoke(): Any? {
        return PlayerScreenKt.playerScreenLambda17(player, list, map, set, map1, function, state, state1, map2, map3, scope, state2, state3, function1, function2, function3, ints, state4, state5, state6);
    }
}
