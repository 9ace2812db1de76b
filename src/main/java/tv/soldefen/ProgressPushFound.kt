/*
 * Function object that forwards each progress value, together with its main Handler and progress
 * state, to AppProgress.push.
 */
package tv.soldefen

import android.os.Handler
import androidx.compose.runtime.MutableFloatState

private class ProgressPushFound(

    private val main: Handler,

    private val progressState: MutableFloatState,

) : (Float) -> Unit {

    override fun invoke(progress: Float) =

        AppProgress.push(main, progressState, progress)

}
