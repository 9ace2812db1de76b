/*
 * Relays status text from any thread to a single registered listener, always delivered on the main
 * thread; with no listener the message is dropped.
 */
package tv.soldefen.update

import android.os.Handler
import android.os.Looper

object UpdateBus {
  @Volatile var listener: ((String) -> Unit)? = null
  @Volatile var seen = false
  @Volatile var timing = ""
  fun post(msg: String) {
    // The listener is read once, so clearing it after this point still delivers this message.
    val l = listener ?: return
    // Confirmation prompts get the current timing text appended
    val m = if (msg.startsWith("Confirmez")) msg + timing else msg
    Handler(Looper.getMainLooper()).post { l(m) }
  }
}
