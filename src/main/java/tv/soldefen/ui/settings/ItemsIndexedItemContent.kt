package tv.soldefen.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

// Clicking any row moves the cursor onto it and activates it.
class ItemsIndexedItemContent(
    private val items: List<PickerRow>,
    private val server: ServerEndpoint?,
    private val rows: List<PickerRow>,
    private val servers: List<ServerEndpoint>,
    private val onSave: (ServerEndpoint, Set<String>) -> Unit,
    private val onClose: () -> Unit,
    private val cursorDelegate: MutableIntState,
    private val indexDelegate: MutableIntState,
    private val hiddenDelegate: MutableState<Set<String>>,
    private val messageDelegate: MutableState<String>,
    private val librariesDelegate: MutableState<List<LibrarySection>>,
) {
    /**
     * All four branches make the same activatePicker call, so only the cursor value set just
     * before it distinguishes the clicked row.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Reading the cursor state here recomposes the rows when the cursor moves, so the focus
        // highlight follows it.
        val cursor = cursorDelegate.intValue
        val row = items[index]
        // At most one row is focused, the one at the cursor index.
        val focused = index == cursor
        when (row) {
            // A null server still renders this row, with nothing after the label. Writing the
            // cursor before activatePicker means the call receives state already pointing at this
            // row.
            PickerRow.Server -> PickerLine(
                "Serveur : ${server?.name.orEmpty()}",
                focused,
                onClick = {
                    cursorDelegate.intValue = index
                    activatePicker(
                        rows,
                        servers,
                        server,
                        onSave,
                        onClose,
                        cursorDelegate,
                        indexDelegate,
                        hiddenDelegate,
                        messageDelegate,
                        librariesDelegate
                    )
                },
            )
            PickerRow.Ok -> PickerButton(
                "OK",
                focused,
                true,
                onClick = {
                    cursorDelegate.intValue = index
                    activatePicker(
                        rows,
                        servers,
                        server,
                        onSave,
                        onClose,
                        cursorDelegate,
                        indexDelegate,
                        hiddenDelegate,
                        messageDelegate,
                        librariesDelegate
                    )
                },
            )
            PickerRow.Cancel -> PickerButton(
                "Annuler",
                focused,
                false,
                onClick = {
                    cursorDelegate.intValue = index
                    activatePicker(
                        rows,
                        servers,
                        server,
                        onSave,
                        onClose,
                        cursorDelegate,
                        indexDelegate,
                        hiddenDelegate,
                        messageDelegate,
                        librariesDelegate
                    )
                },
            )
            is PickerRow.Library -> {
                // A blank title falls back to a generic label, so the row never shows empty text.
                val name = row.section.title.ifBlank { "Bibliothèque" }
                // The set holds keys of hidden sections, so an empty set leaves every library
                // checked.
                val checked = row.section.key !in hiddenDelegate.value
                PickerLine(
                    name,
                    focused,
                    checked,
                    onClick = {
                        cursorDelegate.intValue = index
                        activatePicker(
                            rows,
                            servers,
                            server,
                            onSave,
                            onClose,
                            cursorDelegate,
                            indexDelegate,
                            hiddenDelegate,
                            messageDelegate,
                            librariesDelegate
                        )
                    },
                )
            }
        }
    }
}
