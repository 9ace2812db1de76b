package tv.soldefen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import tv.soldefen.data.SessionStore
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.PlexInvite
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.player.ClipPlay
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.update.AppUpdate
import tv.soldefen.update.UpdateOffer

// State setters used by App's lambdas.
private fun setUpdateOffer57(state: MutableState<UpdateOffer?>, offer: UpdateOffer) {
    // The parameter is non-null, so this setter can only publish an offer and never clears one;
    // setUpdateOffer60 is the one that clears.
    state.value = offer
}

/**
 * Accepts null, so passing null empties the update-offer state for every reader.
 */
private fun setUpdateOffer60(state: MutableState<UpdateOffer?>, offer: UpdateOffer?) {
    state.value = offer
}

private fun setString66(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setInvites69(state: MutableState<List<PlexInvite>?>, list: List<PlexInvite>?) {
    state.value = list
}

private fun setString75(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setClips78(state: MutableState<List<ClipPlay>>, list: List<ClipPlay>) {
    state.value = list
}

/**
 * Only a complete Triple can be stored here. The state returns to null only through some other
 * writer.
 */
private fun setTriple81(state: MutableState<Triple<Metadata, String, Boolean>?>, triple: Triple<Metadata, String, Boolean>) {
    state.value = triple
}

/**
 * Takes a non-null Metadata, so it only selects an item. setMetadata96 and setMetadata99 accept
 * null and can also clear.
 */
private fun setMetadata84(state: MutableState<Metadata?>, metadata: Metadata) {
    state.value = metadata
}

private fun setString87(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setMetadata90(state: MutableState<Metadata?>, metadata: Metadata) {
    state.value = metadata
}

private fun setString93(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setMetadata96(state: MutableState<Metadata?>, metadata: Metadata?) {
    state.value = metadata
}

private fun setMetadata99(state: MutableState<Metadata?>, metadata: Metadata?) {
    state.value = metadata
}

private fun setString102(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Writes through intValue, the primitive accessor of MutableIntState, so the Int is not boxed on
 * each update.
 */
private fun setIntValue105(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setString108(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Writes through floatValue for the same reason: the Float is stored without boxing.
 */
private fun setFloatValue114(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

/**
 * The state type allows null but this parameter does not, so this setter always leaves a non-null
 * string behind.
 */
private fun setString117(state: MutableState<String?>, s: String) {
    state.value = s
}

private fun setBitmap139(state: MutableState<Bitmap?>, bitmap: Bitmap?) {
    state.value = bitmap
}

// Forwarders to the bodies of App's lambdas.
fun forward146(
    endpoint: ServerEndpoint?,
    state0: MutableState<Boolean>,
    client: PlexClient,
    store: SessionStore,
    state1: MutableState<MediaSource?>,
    state2: MutableState<List<MediaSource>>,
    showKey: String?,
    episode: Metadata,
    choice: EpisodeChoice,
    flag: Boolean,
): Unit = lambda146(endpoint, state0, client, store, state1, state2, showKey, episode, choice, flag)

/**
 * Each forwarder passes its arguments in the exact order the target lambda declares. Many
 * parameters share a type, such as MutableState<Metadata?> or MutableState<String?>. Swapping two
 * of them still compiles but wires the wrong state, so reorder only together with the lambda.
 */
fun forward147_32(
    store: SessionStore,
    endpoint: ServerEndpoint?,
    scope: androidx.compose.foundation.layout.BoxScope,
    client: PlexClient,
    state0: MutableFloatState,
    state1: MutableState<Pair<ServerEndpoint, List<PlexConnection>>?>,
    state2: MutableState<String?>,
    target: ServerEndpoint,
    hidden: Set<LibraryRow>,
): Unit = lambda147_32(store, endpoint, scope, client, state0, state1, state2, target, hidden)

fun forward147_35_2(
    scope: androidx.compose.foundation.layout.BoxScope,
    list: List<Metadata>,
    client: PlexClient,
    label: String?,
    flag: Boolean,
    hidden: Set<LibraryRow>,
    store: SessionStore,
    state0: MutableState<Metadata?>,
    state1: MutableState<MediaSource?>,
    state2: MutableState<List<MediaSource>>,
    subtitle: String,
    state3: MutableState<Metadata?>,
    state4: MutableState<Boolean>,
    state5: MutableState<Metadata?>,
    state6: MutableState<Metadata?>,
    state7: MutableState<String?>,
) {
    // Sixteen arguments are passed positionally, and state0, state3, state5 and state6 all have
    // the same type, so their order matters here as well.
    lambda147_35_2(scope, list, client, label, flag, hidden, store, state0, state1, state2, subtitle, state3, state4, state5, state6, state7)
}

fun forward147_3(
    flag: Boolean,
    endpoint: ServerEndpoint?,
    state0: MutableState<Boolean>,
    state1: MutableState<ScreenState>,
    state2: MutableState<Pair<ServerEndpoint, List<PlexConnection>>?>,
    state3: MutableState<MediaSource?>,
    state4: MutableState<List<MediaSource>>,
    state5: MutableState<Metadata?>,
    state6: MutableState<String?>,
    state7: MutableState<Metadata?>,
    state8: MutableState<Metadata?>,
    client: PlexClient,
    store: SessionStore,
    state9: MutableState<Boolean>,
    state10: MutableState<Boolean>,
    state11: MutableState<PlayerStreamInfo?>,
    metadata: Metadata,
): Unit = lambda147_3(flag, endpoint, state0, state1, state2, state3, state4, state5, state6, state7, state8, client, store, state9, state10, state11, metadata)

fun forward147_9(
    state0: MutableState<Metadata?>,
    state1: MutableState<MediaSource?>,
    scope: androidx.compose.foundation.layout.BoxScope,
    client: PlexClient,
    endpoint: ServerEndpoint?,
    store: SessionStore,
    state2: MutableState<String?>,
    state3: MutableState<Metadata?>,
    metadata: Metadata,
    label: String?,
    subtitle: String,
    caption: String?,
    flag: Boolean,
): Unit = lambda147_9(state0, state1, scope, client, endpoint, store, state2, state3, metadata, label, subtitle, caption, flag)

fun forward147_35(
    list: List<Metadata>,
    state0: MutableState<Map<String?, List<Metadata>>>,
    state1: MutableState<Map<String, String>?>,
    state2: MutableState<List<Metadata>>,
    state3: MutableState<Map<String?, List<Metadata>>>,
    scope: androidx.compose.foundation.layout.BoxScope,
    client: PlexClient,
    store: SessionStore,
    state4: MutableState<Metadata?>,
    state5: MutableState<MediaSource?>,
    state6: MutableState<List<MediaSource>>,
    state7: MutableState<String?>,
    state8: MutableState<Metadata?>,
): Unit = lambda147_35(list, state0, state1, state2, state3, scope, client, store, state4, state5, state6, state7, state8)

fun forward147_25(
    endpoint: ServerEndpoint?,
    store: SessionStore,
    state0: MutableState<Boolean>,
    state1: MutableState<ScreenState>,
    scope: androidx.compose.foundation.layout.BoxScope,
    client: PlexClient,
): Unit = lambda147_25(endpoint, store, state0, state1, scope, client)

@Composable
fun forward147_7(
    store: SessionStore,
    function: (String) -> Unit,
    scope: androidx.compose.foundation.layout.BoxScope,
    update: AppUpdate,
    context: Context,
    client: PlexClient,
    state0: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<ScreenState>,
    state3: MutableState<Pair<ServerEndpoint, List<PlexConnection>>?>,
    state4: MutableState<MediaSource?>,
    state5: MutableState<List<MediaSource>>,
    state6: MutableFloatState,
    state7: MutableState<Metadata?>,
    state8: MutableState<String?>,
    state9: MutableIntState,
    state10: MutableState<Boolean>,
    state11: MutableState<PlayerStreamInfo?>,
    state12: MutableState<Metadata?>,
    state13: MutableState<Metadata?>,
    state14: MutableState<Metadata?>,
    state15: MutableState<String?>,
): Unit = lambda147_7(store, function, scope, update, context, client, state0, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15)

/**
 * Like forward147_7, this must run inside composition.
 */
@Composable
fun forward147_8(
    endpoint: ServerEndpoint?,
    client: PlexClient,
    posterStore: PosterStore,
    store: SessionStore,
    state0: MutableState<Metadata?>,
    state1: MutableState<MediaSource?>,
    state2: MutableState<List<MediaSource>>,
    state3: MutableState<String?>,
    state4: MutableState<Metadata?>,
    state5: MutableState<Metadata?>,
    state6: MutableState<Metadata?>,
    state7: MutableState<String?>,
    state8: MutableState<ScreenState>,
    state9: MutableState<MediaSource?>,
): Unit = lambda147_8(endpoint, client, posterStore, store, state0, state1, state2, state3, state4, state5, state6, state7, state8, state9)

fun forward147_8_1(
    state0: MutableState<Boolean>,
    state1: MutableState<Metadata?>,
    state2: MutableState<Metadata?>,
    endpoint: ServerEndpoint?,
    state3: MutableState<MediaSource?>,
    state4: MutableState<List<MediaSource>>,
    state5: MutableState<String?>,
    client: PlexClient,
    store: SessionStore,
    state6: MutableState<Metadata?>,
    state7: MutableState<ScreenState>,
    state8: MutableState<MediaSource?>,
    metadata: Metadata,
): Unit = lambda147_8_1(state0, state1, state2, endpoint, state3, state4, state5, client, store, state6, state7, state8, metadata)

// Restart entries that recompose App with the same arguments.
@Composable
private fun appRecompose131(
    store: SessionStore,
    client: PlexClient,
    pinAuthClient: PinAuthClient,
    posterStore: PosterStore,
    appUpdate: AppUpdate,
    function: (String) -> Unit,
) {
    // Passes the same six arguments back to App, so a restarted composition sees the same store,
    // clients and callback.
    App(store, client, pinAuthClient, posterStore, appUpdate, function)
}

@Composable
private fun appRecompose133(
    store: SessionStore,
    client: PlexClient,
    pinAuthClient: PinAuthClient,
    posterStore: PosterStore,
    appUpdate: AppUpdate,
    function: (String) -> Unit,
) {
    App(store, client, pinAuthClient, posterStore, appUpdate, function)
}

/**
 * Kotlin function types are contravariant in their parameters, so a (String?) -> Unit callback is
 * accepted where App expects (String) -> Unit.
 */
@Composable
private fun appRecompose148(
    store: SessionStore,
    client: PlexClient,
    pinAuthClient: PinAuthClient,
    posterStore: PosterStore,
    appUpdate: AppUpdate,
    function: (String?) -> Unit,
) {
    App(store, client, pinAuthClient, posterStore, appUpdate, function)
}

/**
 * Declared to return Nothing, so a call can stand where any value is expected. It throws the same
 * Throwable instance, which keeps the stack trace recorded when that Throwable was created.
 */
private fun rethrow(thrown: Throwable): Nothing {
    throw thrown
}
