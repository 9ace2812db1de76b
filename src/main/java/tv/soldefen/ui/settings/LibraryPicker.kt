/*
 * Shows a modal overlay where the user picks a server and ticks which of its libraries stay
 * visible, driven either by touch or by remote-control keys. Changing serverIndex restarts an
 * effect that fetches that server's sections off the main thread and reloads its stored hidden
 * keys. The composable then rebuilds a flat rows list on every recomposition, and both the key
 * cursor and the taps work through indices into that list. Toggles change only local state until
 * "Enregistrer" passes the server and hidden set to onSave. Every path out, including Back and
 * Cancel, ends in onClose.
 */
package tv.soldefen.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.theme.Muted
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.panel
import tv.soldefen.ui.theme.tap

/**
 * Sélecteur des bibliothèques affichées : le serveur (s'il y en a plusieurs)
 * puis chaque bibliothèque, cochée si elle est affichée. Tactile comme
 * télécommandé — la ligne entière est cliquable, et « OK » enregistre.
 */
@Composable
fun LibraryPicker(
    servers: List<ServerEndpoint>,
    initialIndex: Int,
    fetch: (ServerEndpoint) -> List<LibrarySection>?,
    hiddenOf: (ServerEndpoint) -> Set<String>,
    onSave: (ServerEndpoint, Set<String>) -> Unit,
    onClose: () -> Unit,
) {
    // The upper bound is clamped to at least 0 because coerceIn throws when max is below min. With
    // no servers the serverIndex is 0 and endpoint is null. For example, initialIndex 5 with 3 servers
    // gives 2.
    var serverIndex by remember { mutableIntStateOf(initialIndex.coerceIn(0, (servers.size - 1).coerceAtLeast(0))) }
    // Null means the current server's sections are still loading. The placeholder text and the Ok
    // guard both rely on this.
    var libraries by remember { mutableStateOf<List<LibrarySection>?>(null) }
    // Keys of the sections that are hidden. It is replaced by hiddenOf on every server switch, so
    // unsaved toggles on the previous server are dropped.
    var hidden by remember { mutableStateOf<Set<String>>(emptySet()) }
    var message by remember { mutableStateOf("") }
    // Index into rows, not into libraries. The Server row at the top shifts the libraries down by
    // one.
    var cursor by remember { mutableIntStateOf(0) }
    val endpoint = servers.getOrNull(serverIndex)
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Focus is requested once, so the key handler on the Box receives remote-control keys from the
    // first frame.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Recharge les bibliothèques à chaque changement de serveur.
    LaunchedEffect(serverIndex) {
        // With no endpoint the effect returns early, so libraries stays null and "Chargement…"
        // remains shown.
        val target = endpoint ?: return@LaunchedEffect
        libraries = null
        message = ""
        // fetch blocks, so it runs on the IO dispatcher. A null result, or a throw, means the server
        // could not be reached.
        val fetched = withContext(Dispatchers.IO) { loadLibraries(fetch, target) }
        // The stored hidden set is read after the fetch, from the same target, so it belongs to
        // the server whose sections are displayed.
        hidden = hiddenOf(target)
        // An unreachable server yields an empty list rather than null. This removes the loading
        // text and keeps Ok from saving.
        libraries = fetched ?: emptyList()
        if (fetched == null) message = "Serveur injoignable"
        else if (fetched.isEmpty()) message = "Aucune bibliothèque sur ce serveur"
    }

    // Les lignes focusables : le serveur (si plusieurs), les bibliothèques,
    // puis enregistrer / annuler.
    val rows = buildList {
        // The Server row exists only with two or more servers. This keeps the modulo in the
        // server-cycling code from dividing by zero.
        if (servers.size > 1) add(PickerRow.Server)
        libraries?.forEach { add(PickerRow.Library(it)) }
        // Ok and Cancel are always present, so rows has at least two entries.
        add(PickerRow.Ok)
        add(PickerRow.Cancel)
    }
    // Clamps the cursor when rows shrinks. For example, with 2 servers and 3 libraries there are 6
    // rows and the cursor might sit on Ok at 4. Switching servers sets libraries to null, leaving
    // 3 rows, so the cursor moves to 2 (Cancel).
    if (cursor > rows.lastIndex) cursor = rows.lastIndex.coerceAtLeast(0)
    // Garde la ligne du curseur visible (télécommande).
    LaunchedEffect(cursor) { listState.animateScrollToItem(cursor.coerceAtLeast(0)) }

    // Action de la ligne sous le curseur (touche OK de la télécommande).
    fun activate() {
        // The row is looked up by the cursor at call time, so it matches the list the user
        // currently sees.
        when (val row = rows.getOrNull(cursor)) {
            PickerRow.Server -> serverIndex = (serverIndex + 1) % servers.size

            is PickerRow.Library -> {
                // Showing a library is always allowed. Hiding one is refused when no other loaded
                // section would stay visible.
                val key = row.section.key
                if (key in hidden) {
                    hidden = hidden - key
                    message = ""
                } else {
                    // Refuse de masquer la dernière bibliothèque affichée.
                    val others = libraries.orEmpty()
                        .count { it.key !in hidden && it.key != key }
                    // Worked case: sections A, B and C with A already hidden. Hiding C counts only
                    // B, giving 1, so C is hidden. Then hiding B counts 0 and is refused. Stale
                    // keys in hidden that don't match a loaded section are never counted.
                    if (others == 0) message = "Gardez au moins une bibliothèque affichée"
                    else { hidden = hidden + key; message = "" }
                }
            }

            PickerRow.Ok -> {
                // Saving happens only after a non-empty load. Ok on an unreachable or empty server
                // just closes without saving.
                if (endpoint != null && libraries != null && libraries!!.isNotEmpty()) {
                    onSave(endpoint, hidden)
                }
                onClose()
            }

            PickerRow.Cancel -> onClose()
            // Reached only if the cursor falls outside rows.
            null -> Unit
        }
    }

    // focusRequester comes before focusable so the requester attaches to this Box's focus target.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .focusRequester(focus)
            .tap { /* tapoter le voile ne doit rien faire */ }
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown) when (e.key) {
                    // Direction keys act on KeyDown, while OK and Enter act on KeyUp below. This
                    // way a single press activates a row only once, on release.
                    Key.DirectionUp -> cursor = (cursor - 1).coerceAtLeast(0)
                    Key.DirectionDown -> cursor = (cursor + 1).coerceAtMost(rows.lastIndex)
                    Key.Back, Key.Escape -> onClose()
                    else -> Unit
                } else if (e.type == KeyEventType.KeyUp &&
                    (e.key == Key.DirectionCenter || e.key == Key.Enter)
                ) {
                    activate()
                }
                // Every key event is consumed, so nothing behind the overlay receives it while the
                // picker is open.
                true
            }
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        // The panel is 94% of the available width, capped at 440dp. On a 400dp-wide screen it is
        // 376dp; on a 960dp screen it is 440dp.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth(0.94f)
                .background(panel, RoundedCornerShape(10.dp))
                .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(10.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Bibliothèques affichées", color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "Touchez une bibliothèque pour la cocher ou la décocher.",
                color = Muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
            )

            // The loading text sits above the list. The Server, Ok and Cancel rows stay usable
            // while loading.
            if (libraries == null) {
                Text("Chargement…", color = Muted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 12.dp))
            }

            // The height cap makes long library lists scroll, and the cursor effect above scrolls
            // the selected row into view.
            LazyColumn(
                modifier = Modifier.heightIn(max = 260.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Items are built from the same rows list the cursor indexes, so i == cursor marks
                // the highlighted row.
                itemsIndexed(rows) { i, row ->
                    val selected = i == cursor
                    when (row) {
                        // A tap first moves the cursor to the row and then cycles the server,
                        // mirroring the remote-control action.
                        PickerRow.Server -> PickerLine(
                            text = "Serveur : ${endpoint?.name.orEmpty()}",
                            selected = selected,
                            onClick = {
                                cursor = i
                                serverIndex = (serverIndex + 1) % servers.size
                            }
                        )

                        is PickerRow.Library -> {
                            // isHidden is read during composition. The click handler uses that
                            // value and relies on recomposition to refresh it after each toggle.
                            val isHidden = row.section.key in hidden
                            PickerLine(
                                // A blank title falls back to a generic label.
                                text = row.section.title.ifBlank { "Bibliothèque" },
                                selected = selected,
                                checked = !isHidden,
                                onClick = {
                                    cursor = i
                                    if (isHidden) { hidden = hidden - row.section.key; message = "" }
                                    else {
                                        // This repeats the keep-one-visible rule from activate().
                                        // Both copies must change together, or touch and remote
                                        // control will behave differently.
                                        val others = libraries.orEmpty()
                                            .count { it.key !in hidden && it.key != row.section.key }
                                        if (others == 0) message = "Gardez au moins une bibliothèque affichée"
                                        else { hidden = hidden + row.section.key; message = "" }
                                    }
                                }
                            )
                        }

                        // This follows the same save-then-close rule as the Ok branch of
                        // activate().
                        PickerRow.Ok -> PickerButton("Enregistrer", selected, highlighted = true,
                            onClick = {
                                cursor = i
                                endpoint?.let { ep ->
                                    if (libraries != null && libraries.orEmpty().isNotEmpty()) {
                                        onSave(ep, hidden)
                                    }
                                }
                                onClose()
                            })

                        PickerRow.Cancel -> PickerButton("Annuler", selected, highlighted = false,
                            onClick = {
                                cursor = i
                                onClose()
                            })
                    }
                }
            }

            // Each toggle clears the message, so it only shows the most recent refusal or the load
            // status.
            if (message.isNotBlank()) {
                Text(message, color = Color(0xFFE8C07A), fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

/**
 * Draws one selectable row. The checkbox square appears only when checked is non-null, which is
 * true for library rows and not for the server row.
 */
@Composable
private fun PickerLine(text: String, selected: Boolean, checked: Boolean? = null, onClick: () -> Unit = {}) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) accent else Color(0xFF2A333C), RoundedCornerShape(6.dp))
            .tap(onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (checked != null) {
            // The square is drawn in the same color as the text, so it inverts together with the
            // label when the row is selected.
            val boxColor = if (selected) ink else paper
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .border(2.dp, boxColor, RoundedCornerShape(3.dp))
                    .background(if (checked) boxColor else Color.Transparent, RoundedCornerShape(3.dp))
            )
        }
        // Text is kept to one line with an ellipsis, so long titles never grow the row height.
        Text(
            text,
            color = if (selected) ink else paper,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws Save or Cancel. The background goes by priority: the selection accent first, then the
 * highlighted shade, then the default.
 */
@Composable
private fun PickerButton(text: String, selected: Boolean, highlighted: Boolean, onClick: () -> Unit = {}) {
    Text(
        text,
        color = if (selected) ink else paper,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) accent else if (highlighted) Color(0xFF3A4450) else Color(0xFF2A333C),
                RoundedCornerShape(6.dp)
            )
            .tap(onClick)
            .padding(vertical = 12.dp)
    )
}
