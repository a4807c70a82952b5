/*
 * Start screen with three buttons, each wired to a listener built with this activity. A prompt
 * text is shown only when the screen is tall enough, and this is checked again on every
 * configuration change.
 */
package evon.home

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SelectConnectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_connection)

        findViewById<Button>(R.id.button_search).setOnClickListener(SearchClickedListener(this))
        findViewById<Button>(R.id.button_saved).setOnClickListener(SavedClickedListener(this))
        findViewById<Button>(R.id.button_external).setOnClickListener(ExternalClickedListener(this))

        checkScreenSize()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkScreenSize()
    }

    private fun checkScreenSize() {
        resources.displayMetrics.apply {
            // Hide text if screen height is below 800dp.
            if (heightPixels / density < 800) {
                findViewById<TextView>(R.id.textView_select_text).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.textView_select_text).visibility = View.VISIBLE
            }
        }
    }
}

private const val MY_PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_ = 133
