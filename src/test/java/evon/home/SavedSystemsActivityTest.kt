package evon.home

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import evon.home.helpers.PasswordManager
import evon.stubs.EngineStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SavedSystemsActivityTest {
    private lateinit var standIn: EngineStandIn
    private lateinit var controller: ActivityController<SavedSystemsActivity>
    private lateinit var activity: SavedSystemsActivity

    @Before fun start() {
        standIn = startStandIn()
        PasswordManager(app()).run { StoreEngine(home()); StoreEngine(unreachable()) }
        controller = Robolectric.buildActivity(SavedSystemsActivity::class.java).setup()
        activity = controller.get()
    }
    @After fun stop() { standIn.stop() }

    /** The row titled [name], laid out afresh. */
    private fun row(name: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.saved_engines_list)
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .single { it.title().text == name }
    }

    private fun View.title() = findViewById<TextView>(R.id.textView_title)
    private fun color(id: Int) = ContextCompat.getColor(app(), id)

    @Test fun marksReachableSystemsOnlineAndOpensTheTappedOne() {
        waitFor { row("Home").title().currentTextColor == color(R.color.evonBlue) }
        assertEquals(color(R.color.evonLightGray), row("Gone").title().currentTextColor)

        row("Home").performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(listOf("127.0.0.1", "admin", "secret"),
            listOf(WEBVIEW_ADDRESS_KEY, WEBVIEW_USER_KEY, WEBVIEW_PASSWORD_KEY).map { web.getStringExtra(it) })
        assertFalse(web.getBooleanExtra(WEBVIEW_IS_AUTO_LOGIN_KEY, true))
        assertFalse(web.getBooleanExtra(WEBVIEW_STORE_ENGINE_ON_SUCCESS_KEY, true))
    }

    @Test fun aSystemThatStopsAnsweringGoesOfflineInTheNextRound() {
        waitFor { row("Home").title().currentTextColor == color(R.color.evonBlue) }
        standIn.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { row("Home").title().currentTextColor == color(R.color.evonLightGray) }
    }

    @Test fun pausingAndResumingDuringARoundKeepsOnePollingLoop() {
        waitFor { row("Home").title().currentTextColor == color(R.color.evonBlue) }
        controller.pause()
        // "Gone" answers, but only when the test lets it, so a round can be held open.
        ServerSocket(80, 10, InetAddress.getByName("127.0.0.9")).use { server ->
            val requests = LinkedBlockingQueue<Socket>()
            thread(isDaemon = true) { runCatching { while (true) requests.add(server.accept()) } }
            fun answer(request: Socket) = request.use {
                it.getInputStream().read(ByteArray(4096))
                it.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
            val mainLooper = shadowOf(Looper.getMainLooper())
            controller.resume()
            mainLooper.idle()
            val held = requests.poll(5, TimeUnit.SECONDS)!!
            controller.pause().resume()
            mainLooper.idle()
            answer(requests.poll(5, TimeUnit.SECONDS)!!)
            answer(held)
            runCatching { waitFor(1000) { false } }

            mainLooper.idleFor(Duration.ofSeconds(5))
            answer(requests.poll(5, TimeUnit.SECONDS)!!)
            assertNull(requests.poll(1, TimeUnit.SECONDS))
        }
    }

    @Test fun aRowSwipedLeftKeepsItsEditAndDeleteButtonsOnLaterRedraws() {
        val list = activity.findViewById<RecyclerView>(R.id.saved_engines_list)
        val y = row("Home").run { (top + bottom) / 2f }
        val drawn = mutableListOf<RectF>()
        val canvas = object : Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) { drawn += RectF(rect) }
        }
        fun touch(action: Int, x: Float) = list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 900f)
        touch(MotionEvent.ACTION_MOVE, 800f)
        touch(MotionEvent.ACTION_MOVE, 500f)
        list.draw(canvas)
        touch(MotionEvent.ACTION_UP, 500f)
        // the row springs back to its held-open place; the swipe's last frames end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        repeat(2) { list.draw(canvas) }
        drawn.clear()

        list.draw(canvas)
        assertEquals(listOf(820f to 950f, 950f to 1080f), drawn.map { it.left to it.right })
    }

    @Test fun deleteAsksAndRemovesThatSystem() {
        val list = activity.findViewById<RecyclerView>(R.id.saved_engines_list)
        activity.onDeleteClicked(list.getChildAdapterPosition(row("Gone")))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Home"), PasswordManager(app()).GetEngines().map { it.name })
    }
}
