/*
 * Handles taps on notification action buttons by reading the method name, action type, arguments
 * and serial from the intent. For REST actions it initializes an EvonAPIService for that serial,
 * then calls the named method and shows a toast with the outcome. Initialization and call errors
 * are logged through onError.
 */
package evon.home.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import evon.home.R
import evon.home.helpers.EvonAPIService
import evon.home.helpers.trace
import evon.home.notification.data.ActionType

class NotificationButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without an Action or a serial there is nothing to call or target, so the broadcast is
        // dropped silently.
        val method = intent.getStringExtra("Action") ?: return
        // Defaults to REST when the extra is absent; any other value, including NATIVE's 1,
        // matches no branch and does nothing.
        val actionType = intent.getIntExtra("ActionType", ActionType.REST.type)
        val args = intent.getStringArrayExtra("params")
        val serial = intent.getStringExtra("serial") ?: return
        val notificationId = intent.getIntExtra("notificationId", -1)

        when (actionType) {
            ActionType.REST.type -> {
                EvonAPIService(serial, context, 5000).apply {
                    initialize {
                        // A non-null argument means initialization failed, so the error is logged
                        // and the method is never called.
                        if (it != null) {
                            onError(it)
                            return@initialize
                        }

                        // The last dot-separated segment becomes methodName and the rest
                        // becomes className: "a.b.c" gives "a.b" and "c", while "x" gives "" and
                        // "x".
                        val separatedMethodName = method.split("\\.".toRegex())
                        val methodName = separatedMethodName.last()
                        val className = separatedMethodName.dropLast(1).joinToString(separator = ".")
                        // The second callback value is ignored; only whether ex is null decides
                        // which toast appears.
                        callMethod(className, methodName, args) { ex, _ ->
                            if (ex != null) {
                                Toast.makeText(context, R.string.rest_failed, Toast.LENGTH_LONG)
                                        .show()
                                onError(ex)
                            } else {
                                Toast.makeText(
                                        context,
                                        R.string.rest_succeeded,
                                        Toast.LENGTH_SHORT
                                ).show()
                                trace.info("NotificationButtonRec", "Method successfully called")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only logs; the user sees a failure toast for call errors but nothing for initialization
     * errors.
     */
    private fun onError(error: Exception) {
        trace.error("NotificationButtonRec", "Error calling method $error")
    }
}
