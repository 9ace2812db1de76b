package io.github.solrivo.libmpvkt

/** A single argument of a libmpv command: its name plus its declared type / optionality. */
public data class MpvCommandArg(
    val name: String,
    val type: String,
    val optional: Boolean,
)
