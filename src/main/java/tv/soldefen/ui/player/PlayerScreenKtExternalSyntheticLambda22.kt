package tv.soldefen.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import tv.soldefen.player.AspectMode

public class PlayerScreenKtExternalSyntheticLambda22(val player: ExoPlayer, val mode: AspectMode, val state: MutableState<*>, val flag: Boolean, val list: List<*>, val map: Map<*, *>, val set: Set<*>, val map1: Map<*, *>, val map2: Map<*, *>, val map3: Map<*, *>, val state1: MutableState<*>) : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        // The single argument must be a Context, or the cast throws ClassCastException. It is
        // passed last, after all captured values.
        return PlayerScreenKt.createPlayerView(player, mode, state, flag, list, map, set, map1, map2, map3, state1, p0 as Context);
    }
}
