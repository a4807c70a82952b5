/*
 * Shows the loading_dialog layout in a dialog with no title bar that touches outside cannot
 * dismiss.
 */
package evon.home

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button

class LoadingDialog(val activity: Activity) : Dialog(activity) {

    var cancelButton: Button? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.loading_dialog)
        setCanceledOnTouchOutside(false)
        cancelButton = findViewById(R.id.cancel_loading)

        // The button calls Dialog.cancel(), so whatever OnCancelListener the caller registered
        // still runs, as with a back-press.
        cancelButton!!.setOnClickListener(View.OnClickListener { cancel() })
    }

}
