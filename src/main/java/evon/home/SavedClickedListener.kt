package evon.home

import android.content.Context
import android.content.Intent
import android.view.View

/**
 * Opens the list of saved systems.
 */
internal class SavedClickedListener(val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        context.startActivity(Intent(context, SavedSystemsActivity::class.java))
    }
}
