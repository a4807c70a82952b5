/*
 * Handles taps on notification action buttons by reading the action name, credentials and
 * parameters from the broadcast intent and branching on the action type. REST actions build an API
 * service, initialize it, then call the method named by the dotted action. NATIVE actions start a
 * SIP call and then report its end through a separately initialized API service. Every API call
 * runs only inside the initialize callback, after initialization has succeeded.
 */
package evon.home.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import evon.home.R
import evon.home.helpers.EvonAPIService
import evon.home.helpers.SIPHelper

class NotificationButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing action, address, user or password makes the receiver return before doing
        // anything.
        val buttonName = intent?.getStringExtra("Action") ?: return;

        // Without an "ActionType" extra the action is treated as REST.
        val actionType = intent.getIntExtra("ActionType", ActionType.REST.type)
        val params = intent.getStringArrayExtra("params")
        val paramTypes = intent.getStringArrayExtra("paramTypes")
        val address = intent.getStringExtra("address") ?: return;
        val user = intent.getStringExtra("user") ?: return;
        val password = intent.getStringExtra("password") ?: return;
        val isRestored = intent.getBooleanExtra("isRestored", false);

        if (actionType == ActionType.REST.type) {
            val evonAPIService = EvonAPIService(address, user, password,
                isRestored = isRestored, timeout = 5000);

            evonAPIService.initialize{ error ->
                if(error != null) {
                    onError(error);
                    return@initialize;
                }

                // "Some.Class.Method" -> class "Some.Class", method "Method"
                val separatedMethodName = buttonName.split(Regex("\\."));
                val methodName = separatedMethodName.last()
                // An action without a dot yields an empty class name, with the whole string used
                // as the method name.
                val className = separatedMethodName.dropLast(1).joinToString(".");

                evonAPIService.callMethod(className, methodName, params) { callError, result ->
                    if(callError != null) {
                        Toast.makeText(context, R.string.rest_failed, Toast.LENGTH_LONG).show()
                        onError(callError);
                        return@callMethod;
                    }

                    Toast.makeText(context, R.string.rest_succeeded, Toast.LENGTH_SHORT).show()
                    Log.i("NotificationButtonRec", "Method successfully called")
                }
            }
        } else if (actionType == ActionType.NATIVE.type) {
            // NATIVE actions other than StartSIPCall, or without its three params, are ignored.
            if (buttonName == "StartSIPCall" && params != null && params.size >= 3) {
                val sipHelper = SIPHelper(context!!)
                // params[0] and params[1] go to the SIP call. The trailing block uses a new API
                // service that, unlike the REST path, sets no 5000 timeout.
                sipHelper.startSIPCall(params[0], params[1])
                {
                    val evonAPIService = EvonAPIService(address, user, password,
                        isRestored = isRestored);
                    evonAPIService.initialize{ error ->
                        if(error != null) {
                            onError(error);
                            return@initialize;
                        }

                        // params[2] serves as the class name, called with method "SipCallEnded"
                        // and no params.
                        val method = params[2]
                        evonAPIService.callMethod(method, "SipCallEnded")
                        { callError, result ->
                            if(callError != null) {
                                onError(callError);
                                return@callMethod;
                            }
                            Log.i("NotificationButtonRec", "Method successfully called")
                        }
                    }

                }
            }
        }
    }

    /**
     * Errors are only logged; the REST path shows a failure toast before calling this.
     */
    fun onError(error: Exception) {
        Log.e("NotificationButtonRec", "Error calling method $error")
    }
}
