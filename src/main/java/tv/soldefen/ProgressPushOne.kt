/*
 * Function object that passes every progress value, with the stored main Handler and progress
 * state, on to AppProgress.push.
 */
package tv.soldefen

import android.os.Handler
import androidx.compose.runtime.MutableFloatState

private class ProgressPushOne(

    private val main: Handler,

    private val progressState: MutableFloatState,

) : (Float) -> Unit {

    override fun invoke(progress: Float) {

        AppProgress.push(main, progressState, progress)

    }

}
