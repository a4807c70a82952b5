/*
 * Loads the scene instances of the engine whose serial came with the launch intent, lists them,
 * and passes the picked scene on to the icon/color screen. queryInstances first initializes an
 * EvonAPIService, and only in that callback asks for System.SceneApp instances, then filters and
 * sorts them before building the list. startLoading and stopLoading spin and dim the refresh icon
 * around each query. When the icon/color screen returns OK, its intent gets serial, scene ID and
 * name added and is handed up as this screen's result.
 */
package evon.home.widgets

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import evon.home.R
import evon.home.helpers.APIInstanceDescription
import evon.home.helpers.EvonAPIService
import evon.home.helpers.InstanceAdapter

import java.util.Locale

class SceneWidgetConfigureSelectInstance : AppCompatActivity() {
    internal var instanceAdapter: InstanceAdapter? = null
    /**
     * Set when a row is tapped and read in onActivityResult for the scene ID and name. If it is
     * null there, empty strings are sent.
     */
    internal var selectedInstance: APIInstanceDescription? = null

    /**
     * Engine serial from the launch intent, empty if absent. It is used for the API connection and
     * returned as Widget_serial.
     */
    private var serial = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scene_widget_configure_select_instance)
        findViewById<Toolbar>(R.id.toolbar_select_scene).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<Toolbar>(R.id.toolbar_select_scene).setNavigationOnClickListener {
            setResult(RESULT_BACK)
            finish()
        }

        serial = intent.getStringExtra("serial") ?: ""

        queryInstances()

        // Refresh runs the whole query again with a new service object.
        findViewById<ImageView>(R.id.imageView_refresh).setOnClickListener { queryInstances(); }
    }

    private fun queryInstances() {
        startLoading()

        // 7000 is passed as given. getInstances runs only after initialize reports no error.
        val api = EvonAPIService(serial, this, 7000)

        api.initialize { error: Exception? ->
            run {
                if (error != null) {
                    onError(error)
                    stopLoading()
                } else {
                    api.getInstances("System.SceneApp") { instancesError: Exception?, instances: Array<APIInstanceDescription>? ->
                        run {
                            if (instancesError != null) {
                                onError(instancesError)
                                stopLoading()
                            } else {
                                // A null array without an error just stops the spinner and leaves
                                // any list already shown.
                                if (instances == null) {
                                    stopLoading()
                                    return@getInstances
                                }

                                // After filtering, names are compared lowercased in the default
                                // locale, so "alarm" sorts before "Bedroom", where plain string
                                // order would put capitals first.
                                val sceneApps = ArrayList<APIInstanceDescription>()
                                for (instance in instances) {
                                    // Keeps named entries of class System.SceneApp and drops the
                                    // one whose ID is the class name itself.
                                    if (instance.className == "System.SceneApp" && instance.ID != "System.SceneApp" && instance.name != "") {
                                        sceneApps.add(instance)
                                    }
                                }

                                // sort scene list
                                val sortedScenes: List<APIInstanceDescription> = sceneApps.sortedBy { it.name.lowercase(Locale.getDefault()) }

                                // return if no scene
                                if (sortedScenes.isEmpty()) {
                                    // An empty result leaves any earlier list on screen rather
                                    // than clearing it.
                                    stopLoading()
                                    return@getInstances
                                }

                                findViewById<RecyclerView>(R.id.scene_list).setHasFixedSize(false)
                                findViewById<RecyclerView>(R.id.scene_list).layoutManager = LinearLayoutManager(this)
                                // The tapped scene is recorded before the icon/color screen
                                // starts, so selectedInstance matches the result that comes back.
                                instanceAdapter = InstanceAdapter(sortedScenes) { instance: APIInstanceDescription ->
                                    selectedInstance = instance
                                    val intent = Intent(this, SceneWidgetConfigureSelectIconColor::class.java)
                                    intent.putExtra("scene_name", instance.name)
                                    startActivityForResult(intent, 0)
                                }

                                findViewById<RecyclerView>(R.id.scene_list).adapter = instanceAdapter

                                stopLoading()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun startLoading() {
        // One full turn about the icon's center every 800 ms, repeated endlessly at constant
        // speed. The icon stays at half opacity until stopLoading or onError resets it.
        val rotateAnimation = RotateAnimation(0F, 360F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
        rotateAnimation.duration = 800
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.interpolator = LinearInterpolator()
        findViewById<ImageView>(R.id.imageView_refresh).startAnimation(rotateAnimation)
        findViewById<ImageView>(R.id.imageView_refresh).alpha = 0.5F
    }

    internal fun stopLoading() {
        findViewById<ImageView>(R.id.imageView_refresh).clearAnimation()
        findViewById<ImageView>(R.id.imageView_refresh).alpha = 1F
    }

    internal fun onError(error: Exception) {
        Toast.makeText(this, R.string.error_loading_instances, Toast.LENGTH_LONG).show()
        Log.e("widget", "Unable to load instances. $error")
        // Resets the refresh icon the same way stopLoading does.
        findViewById<ImageView>(R.id.imageView_refresh).clearAnimation()
        findViewById<ImageView>(R.id.imageView_refresh).alpha = 1F
    }

    // being called when reply from startActivityForResult come in.
    // if the user went back, stay on the scene list.
    // else widget setup should be done. add serial, ID and name of the selected scene.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_BACK) {
            // stay on the scene list
            return
        }

        // A system back from the icon/color screen arrives as RESULT_CANCELED with no data,
        // cancels here, and in turn ends setup in SceneWidgetConfigure.
        if (data != null && resultCode != RESULT_CANCELED) {
            // The reply already holds Widget_icon and Widget_color. Adding serial and scene fields
            // lets SceneWidgetConfigure read all five values from one intent.
            data.putExtra("Widget_serial", serial)
            data.putExtra("Widget_instance_id", selectedInstance?.ID ?: "")
            data.putExtra("Widget_instance_name", selectedInstance?.name ?: "")

            setResult(RESULT_OK, data)
            finish()
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }
}
