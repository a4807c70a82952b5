package evon.home.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import evon.home.R
import evon.home.helpers.EvonAPIService
import evon.home.helpers.updateWidget

/**
 * Implementation of App Widget functionality.
 */
class SceneWidget : AppWidgetProvider() {
    /**
     * Called when widgets are being deleted
     * Remove the widgets' icon and color values from [SharedPreferences]
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        // Keys are per widget id, so only the entries of the deleted widgets are removed.
        if (context != null && appWidgetIds != null) {
            val sharedPref = context.getSharedPreferences("evon_settings", Context.MODE_PRIVATE)

            // Clear all app widget information
            for (id in appWidgetIds) {
                // Each id gets its own editor; apply() writes asynchronously, so the removal may
                // not be on disk yet when this returns.
                with (sharedPref.edit()) {
                    remove("Widget_${id}_icon")
                    remove("Widget_${id}_color")
                    apply()
                }
            }
        }

        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Widget update function. Call the [updateAppWidget] for each widget instance.
     * @param context - The current context
     * @param appWidgetManager - The [AppWidgetManager] instance to start the loop
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The base class turns the standard widget broadcasts into onUpdate and onDeleted; only
        // the custom "call_api" action is handled here.
        super.onReceive(context, intent)

        // Check if the received event is callApi then start the call
        if (intent != null && intent.action == "call_api") {
            // -1 marks a missing widget id, which callScene ignores.
            callScene(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
    }

    /**
     *  Call specified scene on the widget's review
     *  @param context - The current context
     *  @param appWidgetId - The id of the modified widget
     */
    private fun callScene(context: Context?, appWidgetId: Int?) {
        // A call starts only for a known widget id that is not loading, so taps during a running
        // call are ignored, whichever receiver instance gets them.
        if (context != null && appWidgetId != null && appWidgetId != -1 && appWidgetId !in loadingWidgets) {
            // Show loading state
            showLoading(context, appWidgetId)

            // Get widget configuration values
            val sharedPref = context.getSharedPreferences("evon_settings", Context.MODE_PRIVATE)
            val serialNumber = sharedPref.getString("Widget_${appWidgetId}_serial", "")
            val instance = sharedPref.getString("Widget_${appWidgetId}_instance", "")

            // Update the widget action
            if (!serialNumber.isNullOrEmpty() && !instance.isNullOrEmpty()) {
                // Init EvonAPI
                val evonAPI = EvonAPIService(serialNumber, context, 7000)

                // Init the communication
                evonAPI.initialize { error ->
                    if (error != null) {
                        // Loading is reset on failure too, so the widget can be tapped again.
                        hideLoading(context, appWidgetId)
                        Toast.makeText(context, R.string.error_widget_connection, Toast.LENGTH_LONG).show()
                    }
                    else {
                        // "Execute" is sent to the stored instance only after initialize reports
                        // no error.
                        evonAPI.callMethod(instance, "Execute") {  err, _ ->
                            // Hide the loading indicator
                            hideLoading(context, appWidgetId)

                            // Loading is hidden before either toast, whatever the outcome.
                            if (err != null) {
                                Toast.makeText(context, R.string.error_widget_execute, Toast.LENGTH_LONG).show()
                            }
                            else {
                                // Call has been successful
                                Toast.makeText(context, R.string.widget_call_success, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
            else {
                hideLoading(context, appWidgetId)
                Toast.makeText(context, R.string.error_widget_not_initialized, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Change the widget state to the loading state
     * @param context - The current context
     * @param appWidgetId - The loading widget id
     */
    private fun showLoading(context: Context, appWidgetId: Int) {
        // Set before the view update, so a tap arriving in the meantime is already rejected.
        loadingWidgets.add(appWidgetId)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.scene_widget)
        // INVISIBLE keeps the icon's space, so the spinner appears without the layout shifting.
        views.setViewVisibility(R.id.scene_widget_icon, View.INVISIBLE)
        views.setViewVisibility(R.id.scene_widget_loading, View.VISIBLE)

        // A partial update merges only these visibility changes, keeping the icon, colour, name
        // and click handling already on the widget.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
    }

    /**
     * Change the widget state to the finished state
     * @param context - The current context
     * @param appWidgetId - The loading widget id
     */
    private fun hideLoading(context: Context, appWidgetId: Int) {
        // Cleared here on every finished path, so the next tap can start a call.
        loadingWidgets.remove(appWidgetId)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.scene_widget)
        views.setViewVisibility(R.id.scene_widget_icon, View.VISIBLE)
        views.setViewVisibility(R.id.scene_widget_loading, View.GONE)

        // Only visibility is restored; the widget's content is left as it was.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
    }

    /**
     * Method used to update each available widget
     * @param context - The context of the widget
     * @param appWidgetManager = A [AppWidgetManager] instance
     * @param appWidgetId - The id of the currently loaded widget
     */
    companion object {
        // Widgets whose scene is running. Android makes a new receiver for each broadcast, so this
        // is kept beyond one instance.
        private val loadingWidgets = HashSet<Int>()

        /**
         * Unconfigured widgets fall back to the scene_ic_scene icon, evonBlue, an empty instance
         * and the name "scene". Icon and colour are stored as resource ids.
         */
        internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Get settings for the current widget
            val sharedPref = context.getSharedPreferences("evon_settings", Context.MODE_PRIVATE)
            val icon = sharedPref.getInt("Widget_${appWidgetId}_icon", R.drawable.scene_ic_scene)
            val color = sharedPref.getInt("Widget_${appWidgetId}_color", R.color.evonBlue)
            // The elvis fallback guarantees a non-null String for updateWidget.
            val instance = sharedPref.getString("Widget_${appWidgetId}_instance", "") ?: ""
            val sceneName = sharedPref.getString("Widget_${appWidgetId}_name", "scene") ?: ""

            // Update the widget
            val views = RemoteViews(context.packageName, R.layout.scene_widget)
            updateWidget(context, appWidgetManager, views, appWidgetId, instance, sceneName, icon, color)
        }
    }
}
