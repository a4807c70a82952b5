/*
 * Lists the saved systems in a swipeable list: tapping a row opens it in the web view, and swiping
 * a row offers edit or delete. A polling loop, started from onCreate and onResume and stopped in
 * onPause, checks each system's status URL on a background coroutine and refreshes the list on the
 * UI thread. It repeats 5 seconds after each round ends. The engines list is shared: the adapter
 * displays it and the poller writes each entry's isOnline flag. The handler and observer fields
 * together mark whether a loop is live, and stopOnlineObserver clears both so the next start
 * builds a fresh loop.
 */
package evon.home

import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.core.Method
import evon.home.helpers.EngineAdapter
import evon.home.helpers.HTTPManager
import evon.home.helpers.PasswordManager
import evon.home.helpers.SwipeController
import evon.home.helpers.SwipeControllerActions
import evon.home.helpers.getOnlineStatusURL
import evon.home.helpers.trace
import evon.home.models.EngineModel
import java.util.ArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SavedSystemsActivity : AppCompatActivity(), SwipeControllerActions {
    private val passwordManager = PasswordManager(this)
    /**
     * Loaded once from the password manager. This same list instance goes to the adapter, so
     * status flags set by the poller appear after notifyDataSetChanged.
     */
    private var engines: ArrayList<EngineModel>? = null
    private var engineAdapter: EngineAdapter<EngineModel>? = null
    // Observer checking every 5 sec whether the systems in the list are online.
    var onlineStatusObserver: Runnable? = null
    var onlineStatusHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_systems)

        findViewById<Toolbar>(R.id.toolbar_saved).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<Toolbar>(R.id.toolbar_saved).setNavigationOnClickListener { finish() }

        engines = passwordManager.GetEngines()

        findViewById<RecyclerView>(R.id.saved_engines_list).setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.saved_engines_list).layoutManager = LinearLayoutManager(this)

        // The !! requires GetEngines to have returned a list; a null here throws before the screen
        // is shown.
        engineAdapter = EngineAdapter(engines!!) { onEngineSelected(it) }
        findViewById<RecyclerView>(R.id.saved_engines_list).adapter = engineAdapter

        // This activity is passed as the actions receiver, so the swipe buttons call onEditClicked
        // and onDeleteClicked with the row position.
        val swipeController = SwipeController(this, this)
        ItemTouchHelper(swipeController).attachToRecyclerView(findViewById(R.id.saved_engines_list))
        // Redraws the buttons of the row held open on every redraw of the list, not only during the swipe.
        findViewById<RecyclerView>(R.id.saved_engines_list).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                swipeController.onDraw(c)
            }
        })

        // Created on the main thread in onCreate, so runnables posted to it run on the UI thread.
        onlineStatusHandler = Handler()

        startOnlineObserver()
    }

    private fun startOnlineObserver() {
        // onCreate and the onResume that follows both call this, so the second call returns here
        // and only one loop runs.
        if (onlineStatusObserver != null)
            return

        onlineStatusObserver = Runnable {
            // Captures the observer as it was when this round started; the check below compares
            // against it to tell whether the loop was stopped or replaced meanwhile.
            val observer = onlineStatusObserver
            GlobalScope.launch {
                try {
                    engines?.forEach {
                        // Uses a 2 s connect timeout and a 5 s read timeout. Redirects are off, so
                        // a 302 counts as online instead of being followed. A relay system first
                        // tries (address, true, true) and then (address, true, true, true); a
                        // direct system tries (address, false, true) and then (address, false,
                        // false).
                        var result = HTTPManager.request(Method.GET, getOnlineStatusURL(it.address, it.isRelay, true)).timeout(2 * 1000).timeoutRead(5000).allowRedirects(false).response()
                        if (result.second.statusCode != 200 && result.second.statusCode != 302) {
                            // Retry with an alternative status URL.
                            if (it.isRelay) {
                                result = HTTPManager.request(Method.GET, getOnlineStatusURL(it.address, it.isRelay, true, true)).timeout(2 * 1000).timeoutRead(5000).allowRedirects(false).response()
                            } else {
                                result = HTTPManager.request(Method.GET, getOnlineStatusURL(it.address, it.isRelay, false)).timeout(2 * 1000).timeoutRead(5000).allowRedirects(false).response()
                            }
                        }
                        // Each round sets the status afresh, so a system that stops answering goes offline.
                        it.isOnline = result.second.statusCode == 200 || result.second.statusCode == 302
                    }
                } catch (exception: Exception) {
                    // One exception ends the forEach, so systems after the failing one keep their
                    // previous status for this round.
                    trace.error("OnlineStatus", "Unable to read online status. $exception")
                }
                // The adapter must be notified on the UI thread; the next round is scheduled from
                // here, so the 5 s delay counts from the end of a round.
                runOnUiThread {
                    engineAdapter?.notifyDataSetChanged()

                    // stopOnlineObserver clears the handler, so a round that finishes after
                    // onPause does not reschedule itself, nor the observer that onResume started.
                    if (onlineStatusHandler != null && onlineStatusObserver === observer)
                        onlineStatusHandler!!.postDelayed(observer!!, 5000)
                }
            }
        }
        // stopOnlineObserver nulls the handler, so a start after onResume needs a new one.
        if (onlineStatusHandler == null)
            onlineStatusHandler = Handler()

        onlineStatusHandler?.post(onlineStatusObserver!!)
    }

    private fun stopOnlineObserver() {
        // Only cancels a pending delayed run; a round already in its coroutine keeps going, but
        // the identity check stops it from rescheduling.
        onlineStatusHandler?.removeCallbacks(onlineStatusObserver!!)
        onlineStatusHandler = null
        onlineStatusObserver = null
    }

    override fun onPause() {
        super.onPause()
        stopOnlineObserver()
    }

    override fun onResume() {
        super.onResume()
        startOnlineObserver()
    }

    private fun onEngineSelected(engine: EngineModel) {
        // Opens the saved system with its stored credentials, as neither an auto-login nor a login
        // whose engine is stored again on success.
        val webViewIntent = Intent(this, WebViewActivity::class.java)

        webViewIntent.putExtra(WEBVIEW_ADDRESS_KEY, engine.address)
        webViewIntent.putExtra(WEBVIEW_USER_KEY, engine.user)
        webViewIntent.putExtra(WEBVIEW_PASSWORD_KEY, engine.password)
        webViewIntent.putExtra(WEBVIEW_RESTORED_KEY, engine.isRestored)
        webViewIntent.putExtra(WEBVIEW_IS_AUTO_LOGIN_KEY, false)
        webViewIntent.putExtra(WEBVIEW_STORE_ENGINE_ON_SUCCESS_KEY, false)

        startActivity(webViewIntent)
    }

    override fun onEditClicked(position: Int) {
        // Position comes from the swipe controller. ArrayList.get throws on an out-of-range index;
        // the null check only covers a missing list.
        val engine = engines?.get(position)
        if (engine == null)
            return

        // Passes the row's saved fields under plain string keys, not the WEBVIEW_ constants.
        val manualIntent = Intent(this, ManualLoginActivity::class.java)
        manualIntent.putExtra("address", engine.address)
        manualIntent.putExtra("user", engine.user)
        manualIntent.putExtra("password", engine.password)
        manualIntent.putExtra("isRestored", engine.isRestored)
        manualIntent.putExtra("relayOnly", engine.isRelay)
        manualIntent.putExtra("serial", engine.serial)

        startActivity(manualIntent)
    }

    override fun onDeleteClicked(position: Int) {
        val engine = engines?.get(position)
        if (engine == null)
            return

        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.confirm)
        alertDialog.setMessage(R.string.delete_text)
        // Only OK removes the system and reloads; Cancel closes the dialog with no change.
        alertDialog.setPositiveButton(R.string.ok) { dialog, which ->
            passwordManager.RemoveEngine(engine)
            reloadEngines()
        }

        alertDialog.setNegativeButton(R.string.cancel) { dialog, which ->
        }

        alertDialog.create().show()
    }

    private fun reloadEngines() {
        // Reloads by finishing and restarting with the same intent, so onCreate reads the stored
        // systems again and starts a new poller.
        finish()
        startActivity(intent)
    }
}
