/*
 * Lists the fixed mpv option values the wrapper passes. Each constant's mpvName is the exact text
 * mpv expects, and MpvNode.of turns any of them into a string node.
 */
package io.github.solrivo.libmpvkt

public enum class SubAddMode(override val mpvName: String) : MpvChoice { Select("select") }

public enum class SeekMode(override val mpvName: String) : MpvChoice { Relative("relative"), Absolute("absolute") }

public enum class SeekPrecision(override val mpvName: String) : MpvChoice { Keyframes("keyframes") }

public enum class LoadFileMode(override val mpvName: String) : MpvChoice { Replace("replace"), Append("append") }

public enum class HwdecMode(override val mpvName: String) : MpvChoice { MediacodecCopy("mediacodec-copy") }
