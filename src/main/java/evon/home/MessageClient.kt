/*
 * Lets page JavaScript pass a devices string, which is shown as a long toast.
 */
package evon.home

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast

private class MessageClient(private val context: Context) {
    @JavascriptInterface
    fun getDevices(devices: String) {
            Toast.makeText(context, "Devices: $devices", Toast.LENGTH_LONG).show()
        }
}
