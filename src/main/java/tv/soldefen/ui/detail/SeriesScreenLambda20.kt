package tv.soldefen.ui.detail

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Holds the values passed to seriesScreenContent20 ahead of the three arguments supplied when it
 * is invoked.
 */
class SeriesScreenLambda20(
    val focusRequester: FocusRequester,
    val content: (Any?, Any?) -> Any?,
    val selected: MutableState<*>,
    val focused: MutableState<*>,
    val client: PlexClient,
    val endpoint: ServerEndpoint,
    val expanded: MutableState<*>,
    val count: MutableState<*>,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * Arguments must be a FlowRowScope, a Composer and an Int, in that order, or the casts throw
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) = seriesScreenContent20(
        focusRequester, content, selected, focused, client, endpoint, expanded, count,
        p1 as FlowRowScope, p2 as Composer, p3 as Int,
    )
}
