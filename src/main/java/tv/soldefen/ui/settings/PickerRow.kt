package tv.soldefen.ui.settings

import tv.soldefen.plex.model.LibrarySection

// One row of the picker list: the server entry, a library section, or the OK / Cancel actions.
internal sealed class PickerRow {
    object Server : PickerRow()
    object Ok : PickerRow()
    object Cancel : PickerRow()

    /**
     * Rows holding equal sections compare equal, since this is a data class.
     */
    data class Library(val section: LibrarySection) : PickerRow()
}
