/*
 * Walks the user through setting up a scene widget: it lists the stored engines, passes the chosen
 * serial to SceneWidgetConfigureSelectInstance, and gets back one intent holding serial, scene ID,
 * scene name, icon and color. It writes those values to the evon_settings preferences under keys
 * built from the widget ID, draws the widget once through updateWidget, and returns the widget ID
 * as the result. The three configure screens use RESULT_BACK to mean step back one screen. A
 * system back or a cancelled child arrives as RESULT_CANCELED and ends the whole setup.
 */
package evon.home.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import evon.home.R
import evon.home.helpers.EngineAdapter
import evon.home.helpers.PasswordManager
import evon.home.helpers.updateWidget
import evon.home.models.EngineModel

/**
 * Result code that the child screens set when their toolbar arrow is tapped. It differs from
 * RESULT_OK (-1) and RESULT_CANCELED (0), so a parent can tell a step back from an abandoned
 * setup.
 */
const val RESULT_BACK = 12

class SceneWidgetConfigure : AppCompatActivity() {
    private val passwordManager = PasswordManager(this)
    private var engineAdapter: EngineAdapter<EngineModel>? = null
    /**
     * Deduplicated list from the last refreshEngines call. onActivityResult checks its size to
     * decide whether there is an engine list to step back to.
     */
    private var engines: ArrayList<EngineModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scene_widget_configure)
        findViewById<Toolbar>(R.id.toolbar_select_engine).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<Toolbar>(R.id.toolbar_select_engine).setNavigationOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        refreshEngines()
    }

    private fun refreshEngines() {
        val allEngines = passwordManager.GetEngines()

        val distinctEngines = ArrayList<EngineModel>()
        // Keeps the first engine seen for each serial and drops later ones, so two stored entries
        // with the same serial give one row. Every kept engine is marked online without a check.
        for (engine in allEngines) {
            if (!distinctEngines.any { it.serial == engine.serial }) {
                engine.isOnline = true
                distinctEngines.add(engine)
            }
        }

        // check if only one device is available. if yes, continue with the selected engine
        if (distinctEngines.size == 1) {
            // No adapter is built on this path, so the RecyclerView stays empty behind the screen
            // that opens.
            onEngineSelected(distinctEngines[0])
        } else {
            findViewById<RecyclerView>(R.id.engine_list_scene_widget).setHasFixedSize(false)
            findViewById<RecyclerView>(R.id.engine_list_scene_widget).layoutManager = LinearLayoutManager(this)
            // Tapping a row calls onEngineSelected with that row's engine. Zero engines also reach
            // this branch and show an empty list.
            engineAdapter = EngineAdapter(distinctEngines){ engine -> onEngineSelected(engine) }
            findViewById<RecyclerView>(R.id.engine_list_scene_widget).adapter = engineAdapter
        }

        engines = distinctEngines
    }

    // being called when engine get selected.
    // opens up a new activity where user can select engine instance (scene)
    private fun onEngineSelected(engine: EngineModel) {
        val intent = Intent(this, SceneWidgetConfigureSelectInstance::class.java)
        // Only the serial is passed on. The scene screen uses it to reach that engine and sends it
        // back as Widget_serial. Request code 0 is not checked on return.
        intent.putExtra("serial", engine.serial)
        startActivityForResult(intent, 0)
    }


    // being called when reply from startActivityForResult come in.
    // if the user went back and several engines are listed, stay on the engine list.
    // else widget setup should be done. update the RemoteViews
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A step back with two or more engines keeps this screen open on its list. With one
        // engine, RESULT_BACK comes with no data intent, so it falls to the cancel branch below
        // and setup ends.
        if (resultCode == RESULT_BACK && engines != null && engines!!.size > 1) {
            return
        }

        if (data != null && resultCode != RESULT_CANCELED) {
            val context: Context = applicationContext
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // intent here is this activity's own launch intent from the widget host, not the
            // reply. A missing ID extra gives INVALID_APPWIDGET_ID, and missing extras give 0.
            val appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID) ?: 0
            // Icon and color are resource IDs, not color values. The defaults match the icon/color
            // screen's starting choices.
            val icon = data.getIntExtra("Widget_icon", R.drawable.scene_ic_scene)
            val color = data.getIntExtra("Widget_color", R.color.evonBlue)
            val instanceID = data.getStringExtra("Widget_instance_id") ?: ""
            val instanceName = data.getStringExtra("Widget_instance_name") ?: ""
            val serial = data.getStringExtra("Widget_serial") ?: ""

            // save config
            val preferences = context.getSharedPreferences("evon_settings", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            // Keys include the widget ID, so widget 42 writes Widget_42_icon, Widget_42_color,
            // Widget_42_instance, Widget_42_name and Widget_42_serial, and several widgets do not
            // overwrite each other.
            editor.putInt("Widget_${appWidgetId}_icon", icon)
            editor.putInt("Widget_${appWidgetId}_color", color)
            editor.putString("Widget_${appWidgetId}_instance", instanceID)
            editor.putString("Widget_${appWidgetId}_name", instanceName)
            editor.putString("Widget_${appWidgetId}_serial", serial)
            // commit writes synchronously, so the settings are stored before the widget is drawn
            // and the activity finishes.
            editor.commit()

            // RemoteViews object for the app widget's layout
            val views = RemoteViews(context.packageName, R.layout.scene_widget)

            // update widget
            updateWidget(context, appWidgetManager, views, appWidgetId, instanceID, instanceName, icon, color)

            // give positive result so we know we should update views
            val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // RESULT_OK together with the widget ID tells the host that configuration succeeded.
            setResult(RESULT_OK, resultValue)

            finish()
        } else {
            // Reached when a child is cancelled or returns no data, including RESULT_BACK with one
            // engine or none.
            setResult(RESULT_CANCELED)
            finish()
        }
    }
}
