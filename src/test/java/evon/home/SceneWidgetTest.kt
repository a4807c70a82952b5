package evon.home

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RemoteViews
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import evon.home.helpers.PasswordManager
import evon.home.widgets.RESULT_BACK
import evon.home.widgets.SceneWidget
import evon.home.widgets.SceneWidgetConfigure
import evon.home.widgets.SceneWidgetConfigureSelectIconColor
import evon.home.widgets.SceneWidgetConfigureSelectInstance
import evon.stubs.EngineStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SceneWidgetTest.PartialWidgetUpdates::class])
class SceneWidgetTest {
    /** Robolectric drops partial widget updates; a launcher applies them onto the widget's current view. */
    @Implements(AppWidgetManager::class)
    class PartialWidgetUpdates : ShadowAppWidgetManager() {
        @Implementation protected fun partiallyUpdateAppWidget(id: Int, views: RemoteViews) { views.reapply(app(), getViewFor(id)) }
    }

    private lateinit var standIn: EngineStandIn
    private val widgets get() = AppWidgetManager.getInstance(app())
    private val settings get() = app().getSharedPreferences("evon_settings", Context.MODE_PRIVATE)

    @Before fun start() { standIn = startStandIn() }
    @After fun stop() { standIn.stop() }

    private fun save(vararg engines: evon.home.models.EngineModel) = engines.forEach { PasswordManager(app()).StoreEngine(it) }

    private fun newWidget() = shadowOf(widgets).createWidget(SceneWidget::class.java, R.layout.scene_widget)

    private fun configure(id: Int): SceneWidgetConfigure = Robolectric.buildActivity(SceneWidgetConfigure::class.java,
        Intent(app(), SceneWidgetConfigure::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()

    /** Builds the activity [parent] started for a result, from the app's own intent. */
    private inline fun <reified T : Activity> started(parent: Activity): Pair<T, Intent> {
        val intent = shadowOf(parent).nextStartedActivityForResult.intent
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get() to intent
    }

    /** Feeds [child]'s result back to [parent]. */
    private fun reply(parent: Activity, intent: Intent, child: Activity) =
        shadowOf(parent).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    private fun rows(recycler: RecyclerView): List<View> {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.adapter!!.itemCount).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun scenes(select: Activity): List<View> {
        val list = select.findViewById<RecyclerView>(R.id.scene_list)
        waitFor { list.adapter != null }
        return rows(list)
    }

    private fun title(row: View) = row.findViewById<TextView>(R.id.textView_title).text.toString()

    private fun dialogView(): View {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun configured(id: Int, serial: String) = settings.edit().putInt("Widget_${id}_icon", R.drawable.scene_ic_light)
        .putInt("Widget_${id}_color", R.color.evonRed).putString("Widget_${id}_instance", "SceneApp1")
        .putString("Widget_${id}_name", "Morning").putString("Widget_${id}_serial", serial).commit()

    private fun tap(id: Int) = SceneWidget().onReceive(app(), Intent(app(), SceneWidget::class.java)
        .setAction("call_api").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))

    private fun loading(id: Int) = shadowOf(widgets).getViewFor(id).findViewById<View>(R.id.scene_widget_loading).visibility

    @Test fun configuresAWidgetForTheChosenSceneIconAndColour() {
        save(home(), homeRelay(), office())
        val id = newWidget()
        val configure = configure(id)
        val engines = rows(configure.findViewById(R.id.engine_list_scene_widget))
        assertEquals(listOf("Home", "Office"), engines.map(::title).sorted())
        engines.first { title(it) == "Home" }.performClick()

        val (select, selectIntent) = started<SceneWidgetConfigureSelectInstance>(configure)
        val scenes = scenes(select)
        assertEquals(listOf("evening", "Morning"), scenes.map(::title))
        scenes[1].performClick()

        val (iconColor, iconIntent) = started<SceneWidgetConfigureSelectIconColor>(select)
        assertEquals("Morning", iconIntent.getStringExtra("scene_name"))
        iconColor.findViewById<View>(R.id.button_select_image).performClick()
        val icon = dialogView().findViewById<ViewGroup>(R.id.image_layout).children.filterIsInstance<ImageButton>()
            .first { shadowOf(it.drawable).createdFromResId != R.drawable.scene_ic_scene }
        val iconId = shadowOf(icon.drawable).createdFromResId
        icon.performClick()
        iconColor.findViewById<View>(R.id.button_select_color).performClick()
        dialogView().findViewById<View>(R.id.button_red).performClick()
        iconColor.findViewById<View>(R.id.button_accept).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(iconColor).resultCode)

        reply(select, iconIntent, iconColor)
        reply(configure, selectIntent, select)
        assertEquals(iconId, settings.getInt("Widget_${id}_icon", 0))
        assertEquals(R.color.evonRed, settings.getInt("Widget_${id}_color", 0))
        assertEquals("SceneApp1", settings.getString("Widget_${id}_instance", null))
        assertEquals("Morning", settings.getString("Widget_${id}_name", null))
        assertEquals("SN-1001", settings.getString("Widget_${id}_serial", null))
        assertTrue(configure.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
        assertEquals(id, shadowOf(configure).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test fun oneEngineSkipsTheListToolbarBackStaysSystemBackCancels() {
        save(home())
        val configure = configure(newWidget())
        val (select, selectIntent) = started<SceneWidgetConfigureSelectInstance>(configure)

        scenes(select)[0].performClick()
        val (back, backIntent) = started<SceneWidgetConfigureSelectIconColor>(select)
        back.findViewById<Toolbar>(R.id.toolbar_select_icon).children.filterIsInstance<ImageButton>().first().performClick()
        assertEquals(RESULT_BACK, shadowOf(back).resultCode)
        reply(select, backIntent, back)
        assertFalse(select.isFinishing)

        scenes(select)[0].performClick()
        val (cancel, cancelIntent) = started<SceneWidgetConfigureSelectIconColor>(select)
        cancel.onBackPressed()
        reply(select, cancelIntent, cancel)
        assertTrue(select.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).resultCode)
        reply(configure, selectIntent, select)
        assertTrue(configure.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).resultCode)
    }

    @Test fun tapExecutesTheSceneWhileShowingLoading() {
        save(home())
        val id = newWidget()
        configured(id, "SN-1001")
        tap(id)
        assertEquals(View.VISIBLE, loading(id))
        tap(id) // Android hands each tap to a new receiver; the running scene is not started again
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app().getString(R.string.widget_call_success), ShadowToast.getTextOfLatestToast())
        runCatching { waitFor(1000) { standIn.calls.size > 1 } }
        assertEquals(listOf("SN-1001 SceneApp1.Execute"), standIn.calls)
        assertEquals(View.GONE, loading(id))
    }

    @Test fun tapOnAnUnreachableEngineShowsTheConnectionError() {
        save(unreachable())
        val id = newWidget()
        configured(id, "SN-9009")
        tap(id)
        assertEquals(View.VISIBLE, loading(id))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app().getString(R.string.error_widget_connection), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, loading(id))
        assertTrue(standIn.calls.isEmpty())
    }

    @Test fun deletingAWidgetRemovesOnlyItsIconAndColour() {
        val (gone, kept) = newWidget() to newWidget()
        configured(gone, "SN-1001")
        configured(kept, "SN-1001")
        SceneWidget().onDeleted(app(), intArrayOf(gone))
        assertFalse(settings.contains("Widget_${gone}_icon") || settings.contains("Widget_${gone}_color"))
        assertTrue(settings.contains("Widget_${kept}_icon") && settings.contains("Widget_${kept}_color"))
    }
}
