/*
 * Click listener that opens ManualLoginActivity with the relayOnly extra set to true, started from
 * the context it was built with.
 */
package evon.home

import android.content.Context
import android.content.Intent
import android.view.View

internal class ExternalClickedListener(val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(context, ManualLoginActivity::class.java)
        intent.putExtra("relayOnly", true)
        context.startActivity(intent)
    }
}
