/*
 * Fills a scene widget's views with its name, its icon and a rounded background chosen by color. A
 * tap on the widget is tied to a broadcast to SceneWidget that carries the widget and instance
 * ids, and the result goes to the AppWidgetManager. Colors without a match get the blue
 * background.
 */
package evon.home.helpers

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import evon.home.R
import evon.home.widgets.SceneWidget

fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, views: RemoteViews, appWidgetId: Int, instanceId: String, instanceName: String, selectedIcon: Int, selectedColor: Int) {
    views.setTextViewText(R.id.scene_widget_text, instanceName)
    views.setImageViewResource(R.id.scene_widget_icon, selectedIcon)
    views.setImageViewResource(R.id.scene_background, getBackgroundDrawableByColor(selectedColor))

    val intent = Intent(context, SceneWidget::class.java)
    intent.action = "call_api"
    intent.putExtra("appWidgetId", appWidgetId)
    intent.putExtra("instanceId", instanceId)
    // Intent matching ignores extras, and getBroadcast with flags 0 returns an existing match
    // unchanged, so a data URI unique to each widget id keeps every widget's PendingIntent and
    // extras separate.
    intent.data = Uri.withAppendedPath(Uri.parse("myapp://widget/id/#togetituniqie$appWidgetId"), "$appWidgetId")

    val pending = PendingIntent.getBroadcast(context, 0, intent, 0)
    views.setOnClickPendingIntent(R.id.layout_scene_widget, pending)

    appWidgetManager.updateAppWidget(appWidgetId, views)
}

fun getBackgroundDrawableByColor(color: Int) : Int{
    // Compares color resource ids, not color values; any other id gets the blue background.
    return when(color) {
        R.color.evonBrown -> R.drawable.background_brown_rounded
        R.color.evonGray -> R.drawable.background_gray_rounded
        R.color.evonGreen -> R.drawable.background_green_rounded
        R.color.evonPurple -> R.drawable.background_purple_rounded
        R.color.evonRed -> R.drawable.background_red_rounded
        R.color.evonYellow -> R.drawable.background_yellow_rounded
        else -> R.drawable.background_blue_rounded
    }
}
