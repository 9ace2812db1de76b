package io.github.solrivo.libmpvkt

/**
 * A property value that maps to a fixed mpv string keyword.
 */
public interface MpvChoice {
    /** The exact keyword mpv expects. */
    public val mpvName: String
}
