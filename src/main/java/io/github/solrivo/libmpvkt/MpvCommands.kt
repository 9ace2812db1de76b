package io.github.solrivo.libmpvkt

/** The mpv commands the app sends, as [MpvCommand]s. */
public object MpvCommands {
    /** `set <name> <value>`: mpv's set takes the value as text. */
    public fun <T> set(property: MpvProperty<T>, value: T): MpvCommand =
        MpvCommand.build("set", property.name, property.codec.encode(value).toString())

    /** `sub-add <url> [<flags> [<title> [<lang>]]]` */
    public fun subAdd(url: String, flags: SubAddMode? = null, title: String? = null, lang: String? = null): MpvCommand =
        MpvCommand.buildNamed("sub-add", "url" to url, "flags" to flags, "title" to title, "lang" to lang)

    public fun playlistNext(): MpvCommand = MpvCommand.build("playlist-next")
}
