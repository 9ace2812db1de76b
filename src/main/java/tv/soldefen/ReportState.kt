/*
 * Mutable holder for a Long at and a String tag, starting 0 and "".
 */
package tv.soldefen

internal class ReportState { var at = 0L; var tag = "" }
