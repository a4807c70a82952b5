/*
 * Starts a SIP call by passing the callee and display name to PortSIPService, after checking that
 * the device has a microphone. A listener added to the service's CallEnded list runs the caller's
 * callback and then stops the service.
 */
package evon.home.helpers

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import evon.home.R
import evon.home.Services.PortSIPService

class SIPHelper(private val context: Context) {

    fun startSIPCall(callee: String, displayName: String, callEnded: () -> Any): Boolean {
        // Without a microphone the call is refused: a toast is shown and false is returned before
        // any service starts.
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            Log.e("SIP", "Device missing feature 'microphone'")
            Toast.makeText(context, context.getString(R.string.sip_feature_missing), Toast.LENGTH_SHORT).show()
            return false
        }
        val serviceIntent = Intent(context, PortSIPService::class.java)
        serviceIntent.putExtra("callee", callee)
        serviceIntent.putExtra("calleeDisplayname", displayName)
        context.startService(serviceIntent)
        // When the service reports the call has ended, notify the caller and stop the service
        PortSIPService.CallEnded.add({
            callEnded()
            endSIPCall()
        })
        return true
    }

    /**
     * Always returns true, whether or not the service was running.
     */
    fun endSIPCall(): Boolean {
        val serviceIntent = Intent(context, PortSIPService::class.java)
        context.stopService(serviceIntent)
        return true
    }

    fun getContext(): Context {
        return context
    }

}
