package tv.soldefen.player

/** Aspect-ratio mode applied to the video. */
enum class AspectMode { AUTO, R16_9, R4_3, FULL, STRETCH }
