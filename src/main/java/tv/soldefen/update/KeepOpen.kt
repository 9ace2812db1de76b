/*
 * Holds one process-wide boolean flag, volatile so every thread reads its latest value.
 */
package tv.soldefen.update

object KeepOpen {
  @Volatile var on = false
}
