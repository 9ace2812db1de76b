package tv.soldefen.ui.player

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Takes a FlowRowScope receiver, a Composer and an Int as p0 to p2, the shape of a composable
 * FlowRowScope content block.
 */
public class PlayerScreenKtExternalSyntheticLambda29(val player: ExoPlayer, val requester: FocusRequester, val list: List<*>, val map: Map<*, *>, val map1: Map<*, *>, val map2: Map<*, *>, val set: Set<*>, val function: Function1<*, *>, val map3: Map<*, *>, val scope: CoroutineScope, val function1: Function6<*, *, *, *, *, *, *>, val function2: Function4<*, *, *, *, *>, val function3: Function3<*, *, *, *>, val ints: IntArray, val function4: Function0<*>, val state: MutableState<*>, val state1: MutableIntState, val state2: MutableState<*>, val state3: MutableState<*>, val state4: MutableIntState, val state5: MutableState<*>, val state6: MutableState<*>, val state7: MutableState<*>, val state8: MutableState<*>, val state9: MutableState<*>, val state10: MutableState<*>, val state11: MutableState<*>, val state12: MutableState<*>, val state13: MutableState<*>) : Function3<Any?, Any?, Any?, Any?> {
    public override fun invoke(p0: Any?, p1: Any?, p2: Any?): Any? {
        // All 29 captured values go first, then the three casts. A wrong type in any position
        // throws ClassCastException before the target runs.
        return PlayerScreenKt.playerScreenLambda29(player, requester, list, map, map1, map2, set, function, map3, scope, function1, function2, function3, ints, function4, state, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, p0 as FlowRowScope, p1 as Composer, p2 as Int);
    }
}
