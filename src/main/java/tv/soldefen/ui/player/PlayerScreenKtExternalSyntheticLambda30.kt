package tv.soldefen.ui.player

import androidx.compose.runtime.Composer
import tv.soldefen.player.AspectMode
import tv.soldefen.player.Engine
import tv.soldefen.player.PlayerKind

/**
 * Same captures in the same order as PlayerScreenKtExternalSyntheticLambda33; only the target
 * function differs.
 */
public class PlayerScreenKtExternalSyntheticLambda30(val list: List<*>, val mode: AspectMode, val engine: Engine, val kind: PlayerKind, val function: Function4<*, *, *, *, *>, val function1: Function0<*>, val function2: Function1<*, *>, val flag: Boolean, val function3: Function0<*>, val text: String, val flag1: Boolean, val function4: Function1<*, *>, val function5: Function3<*, *, *, *>, val function6: Function4<*, *, *, *, *>, val function7: Function6<*, *, *, *, *, *, *>, val value: Int, val value1: Int, val value2: Int) : Function2<Any?, Any?, Any?> {
    public override fun invoke(p0: Any?, p1: Any?): Any? {
        // p0 must be a Composer and p1 an Int. The three captured Ints are fixed when this object
        // is built.
        return PlayerScreenKt.playerScreenLambda30(list, mode, engine, kind, function, function1, function2, flag, function3, text, flag1, function4, function5, function6, function7, value, value1, value2, p0 as Composer, p1 as Int);
    }
}
