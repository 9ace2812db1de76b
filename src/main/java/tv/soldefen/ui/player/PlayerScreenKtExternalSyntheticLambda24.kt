package tv.soldefen.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

public class PlayerScreenKtExternalSyntheticLambda24(val player: ExoPlayer, val list: List<*>, val map: Map<*, *>, val set: Set<*>, val map1: Map<*, *>, val function: Function1<*, *>, val state: MutableState<*>, val state1: MutableState<*>, val state2: MutableState<*>, val map2: Map<*, *>, val map3: Map<*, *>, val scope: CoroutineScope, val state3: MutableState<*>, val state4: MutableState<*>, val function1: Function6<*, *, *, *, *, *, *>, val function2: Function4<*, *, *, *, *>, val function3: Function3<*, *, *, *>, val ints: IntArray, val state5: MutableState<*>) : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        // p0 must be a non-null Int, or the cast throws before the target runs. The Int goes after
        // the nineteen captured values.
        return PlayerScreenKt.playerScreenLambda24(player, list, map, set, map1, function, state, state1, state2, map2, map3, scope, state3, state4, function1, function2, function3, ints, state5, p0 as Int);
    }
}
