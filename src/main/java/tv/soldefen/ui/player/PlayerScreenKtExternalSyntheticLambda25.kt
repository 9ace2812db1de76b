package tv.soldefen.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

public class PlayerScreenKtExternalSyntheticLambda25(val state: MutableState<*>, val player: ExoPlayer, val list: List<*>, val map: Map<*, *>, val map1: Map<*, *>, val map2: Map<*, *>, val scope: CoroutineScope, val map3: Map<*, *>, val map4: Map<*, *>, val state1: MutableState<*>, val function: Function3<*, *, *, *>, val ints: IntArray, val state2: MutableState<*>, val state3: MutableState<*>, val function1: Function6<*, *, *, *, *, *, *>, val function2: Function4<*, *, *, *, *>, val state4: MutableState<*>) : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        // state goes first, ahead of player, to match onOptionSelected's parameter order. p0 must
        // be a non-null Int, or the cast throws.
        return PlayerScreenKt.onOptionSelected(state, player, list, map, map1, map2, scope, map3, map4, state1, function, ints, state2, state3, function1, function2, state4, p0 as Int);
    }
}
