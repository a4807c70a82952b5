/*
 * Starts ManualLoginActivity without extras whenever the view it is attached to is clicked.
 */
package evon.home

import android.content.Context
import android.content.Intent
import android.view.View

private class ManuallyClickedListener(val context: Context) : View.OnClickListener {
    override fun onClick(v: View) {
        val manualIntent = Intent(context, ManualLoginActivity::class.java)
        context.startActivity(manualIntent)
    }
}
