/*
 * Pairs a direct-or-transcode `Delivery` with a readable reason string.
 */
package tv.soldefen.player

data class DeliveryChoice(val delivery: Delivery, val reason: String)
