package tv.soldefen.ui.player

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Only the DisposableEffectScope is passed in. The player, the states and the IntArray are shared
 * references, so the target sees and changes live values, while flag stays fixed.
 */
public class PlayerScreenKtExternalSyntheticLambda35(val player: ExoPlayer, val list: List<*>, val ints: IntArray, val map: Map<*, *>, val set: Set<*>, val map1: Map<*, *>, val state: MutableState<*>, val state1: MutableState<*>, val map2: Map<*, *>, val map3: Map<*, *>, val map4: Map<*, *>, val state2: MutableState<*>, val scope: CoroutineScope, val flag: Boolean, val function: Function0<*>, val state3: MutableState<*>, val state4: MutableIntState, val state5: MutableState<*>, val state6: MutableState<*>, val state7: MutableState<*>, val state8: MutableState<*>, val function1: Function4<*, *, *, *, *>, val function2: Function3<*, *, *, *>, val function3: Function0<*>, val function4: Function4<*, *, *, *, *>, val state9: MutableState<*>, val state10: MutableLongState, val state11: MutableState<*>, val state12: MutableIntState) : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        // p0 must be a DisposableEffectScope, or the cast throws. The target's return value is
        // handed back unchanged.
        return PlayerScreenKt.playerScreenLambda35(player, list, ints, map, set, map1, state, state1, map2, map3, map4, state2, scope, flag, function, state3, state4, state5, state6, state7, state8, function1, function2, function3, function4, state9, state10, state11, state12, p0 as DisposableEffectScope);
    }
}
