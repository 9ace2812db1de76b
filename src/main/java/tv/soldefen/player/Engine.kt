package tv.soldefen.player

/** Playback engine preference. */
enum class Engine { SERVER, TV }
