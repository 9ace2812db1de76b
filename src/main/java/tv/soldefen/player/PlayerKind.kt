package tv.soldefen.player

// Which engine is playing the current item.
enum class PlayerKind { EXO, MPV }
