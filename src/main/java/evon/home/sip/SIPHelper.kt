/*
 * Starts a SIP call by launching the call service with callee and display-name extras, after
 * checking that the device has a microphone. It stops that service once the call ends, using the
 * intent kept from the start.
 */
package evon.home.sip

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import evon.home.R
import evon.home.Services.PortSIPService
import evon.home.helpers.trace

class SIPHelper (val context: Activity) {

    private var _portSIPIntent: Intent? = null

    /**
     * Without a microphone it logs, shows a toast and returns false; otherwise it starts the
     * service and returns true.
     */
    fun startSIPCall (callee: String, displayName: String, callEnded: () -> Any): Boolean {

        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            trace.error("SIP", "Device missing feature 'microphone'")
            Toast.makeText(context, context.getString(R.string.sip_feature_missing), Toast.LENGTH_SHORT).show()
            return false
        }

        return startPortSIPCall(callee, displayName, callEnded)
    }

    fun endSIPCall (): Boolean {
        if (_portSIPIntent != null)
            context.stopService(_portSIPIntent)
        return true
    }

    private fun startPortSIPCall (callee: String, displayName: String, callEnded: () -> Any): Boolean {

        _portSIPIntent = Intent(context, PortSIPService::class.java)
        _portSIPIntent!!.putExtra("callee", callee)
        _portSIPIntent!!.putExtra("calleeDisplayname", displayName)
        context.startService(_portSIPIntent)

        // Stop the service once the call has ended
        PortSIPService.CallEnded.add {
            callEnded()
            endSIPCall()
        }

        return true
    }
}
