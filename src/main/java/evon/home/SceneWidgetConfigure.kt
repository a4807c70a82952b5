/*
 * Lets the user pick an engine for the widget. onCreate loads engines from PasswordManager into a
 * RecyclerView through EngineAdapter, and a tap passes that engine's address, user and password to
 * SceneWidgetConfigureSelectInstance. When that activity returns, this one sets a result from the
 * returned Intent and closes.
 */
package evon.home

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import evon.home.helpers.EngineAdapter
import evon.home.helpers.PasswordManager
import evon.home.models.EngineModel
import androidx.recyclerview.widget.RecyclerView

class SceneWidgetConfigure : AppCompatActivity() {
    private var engines: ArrayList<EngineModel>? = null
    private var engineAdapter: EngineAdapter<EngineModel>? = null
    private val passwordManager = PasswordManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_widget_configure)
        engines = passwordManager.GetEngines()
        val engineList = findViewById<RecyclerView>(R.id.engine_list_scene_widget)
        engineList.setHasFixedSize(false)
        engineList.layoutManager = LinearLayoutManager(this)

        // The !! requires GetEngines to return a list; a null result throws here before anything
        // is shown.
        engineAdapter = EngineAdapter(engines!!) { engineModel: EngineModel -> onEngineSelected(engineModel) }
        engineList.adapter = engineAdapter
    }

    private fun onEngineSelected(engineModel: EngineModel){
        val intent = Intent(this, SceneWidgetConfigureSelectInstance::class.java)
        intent.putExtra("address", engineModel.address)
        intent.putExtra("user", engineModel.user)
        intent.putExtra("password", engineModel.password)
        startActivityForResult(intent, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the presence of data is checked, not resultCode. A child that finishes with no
        // Intent, as on a back press, gives RESULT_CANCELED, while any returned Intent gives
        // RESULT_OK.
        if(data == null){
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        setResult(RESULT_OK)
        finish()
    }
}
