/*
 * Lists fourteen distinct glyph constants, from Play and Pause to Lock.
 */
package tv.soldefen.ui.player

enum class Glyph { Play, Pause, Rew10, Fwd10, Rew30, Fwd30, Subs, Fr, Info, Skip, Hide, Stop, Cast, Lock }
