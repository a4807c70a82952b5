package evon.home

import android.content.Context
import android.content.Intent
import android.view.View

/**
 * Opens the engine search.
 */
internal class SearchClickedListener(val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        context.startActivity(Intent(context, EngineSearchActivity::class.java))
    }
}
