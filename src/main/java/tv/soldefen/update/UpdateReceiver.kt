/*
 * Handles PackageInstaller status broadcasts by setting UpdateBus.seen, opening the system
 * confirmation screen when user action is pending, and reporting success or refusal through
 * UpdateBus.
 */
package tv.soldefen.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

class UpdateReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing status defaults to STATUS_FAILURE, so it takes the refusal branch.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
    UpdateBus.seen = true
    when (status) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        val confirm: Intent? =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
          else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
        // A receiver's context is not an activity, so starting an activity from it needs NEW_TASK.
        confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (confirm == null) {
          // No confirm intent: clear the seen flag.
          UpdateBus.seen = false
          return
        }
        // Posted before launch, so UpdateBus appends its timing text to this prompt.
        UpdateBus.post("Confirmez l'installation à l'écran")
        runCatching { context.startActivity(confirm) }.onFailure {
          UpdateBus.post("Installation impossible : ${it.message}")
        }
        return
      }
      PackageInstaller.STATUS_SUCCESS -> {
        UpdateBus.post("Installation terminée")
      }
      else -> {
        // A blank message falls back to the status code; for example, status 7 gives "code 7".
        val refusal = "Installation refusée : " + msg.ifBlank { "code $status" }
        UpdateBus.post(refusal)
        Toast.makeText(context, refusal, Toast.LENGTH_LONG).show()
      }
    }
  }
}
