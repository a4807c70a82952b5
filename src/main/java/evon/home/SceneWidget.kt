/*
 * Draws the home-screen widget and handles taps on it. onUpdate passes each widget ID to
 * updateAppWidget, which builds a RemoteViews from scene_widget and attaches a broadcast
 * PendingIntent to the layout root. A tap sends that broadcast back to this same provider, where
 * onReceive matches the "call_api" action, calls MakeRESTCall and shows a short toast.
 */
package evon.home

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.Toast

/**
 * Implementation of App Widget functionality.
 */
class SceneWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Calling the base first lets AppWidgetProvider route the framework's widget actions, such
        // as updates, to onUpdate; a "call_api" intent then falls through to the check below.
        super.onReceive(context, intent)
        if (intent != null) {
            if(intent.action == "call_api"){
                MakeRESTCall()
                Toast.makeText(context, "Called!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun MakeRESTCall(){

    }

    companion object {
        internal fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Construct the RemoteViews object
            val str = context.getString(R.string.appwidget_text)
            val views = RemoteViews(context.packageName, R.layout.scene_widget)
            views.setTextViewText(R.id.appwidget_text, str)

            val intent = Intent(context, SceneWidget::class.java)
            // Must equal the string checked in onReceive, or taps reach the provider but are
            // ignored.
            intent.action = "call_api"
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, 0)
            views.setOnClickPendingIntent(R.id.layout_scene_widget, pendingIntent)

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
