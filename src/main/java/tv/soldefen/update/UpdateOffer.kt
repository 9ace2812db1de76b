/*
 * Pairs a version string with a URL as one immutable value.
 */
package tv.soldefen.update

data class UpdateOffer(val version: String, val url: String)
