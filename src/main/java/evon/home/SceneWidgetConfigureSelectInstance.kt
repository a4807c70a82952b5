/*
 * Shows the instance-selection screen and reads the engine address and user that
 * SceneWidgetConfigure passes as extras.
 */
package evon.home

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SceneWidgetConfigureSelectInstance : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_widget_configure_select_instance)
        // getStringExtra yields null when the extra is absent.
        val address = intent.getStringExtra("address")
        val user = intent.getStringExtra("user")
    }

    private fun OnError(error: Exception){

    }
}
