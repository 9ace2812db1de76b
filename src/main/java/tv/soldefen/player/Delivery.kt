package tv.soldefen.player

/** How a stream reaches the player: played directly or transcoded. */
enum class Delivery { DIRECT, TRANSCODE }
