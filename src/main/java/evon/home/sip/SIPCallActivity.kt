/*
 * Shows a door-station notification as a call screen. It reads the callee, serial, display name
 * and JSON custom data from the launching intent, drives a SIP call through SIPHelper and shows
 * PortSIPService status events in the subheader. An EvonAPIService created from the serial must
 * finish initializing before any REST work runs. Only then is the notification snapshot loaded,
 * the live view optionally started, and the dynamic action buttons able to call methods. The live
 * view runs two timers, one asking the camera to produce images and one fetching the newest image;
 * pausing, stopping or switching back to the snapshot cancels both. Closing finishes the activity
 * or, when it is the task root, restarts MainActivity in a fresh task.
 */
package evon.home.sip

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import evon.home.MainActivity
import evon.home.R
import evon.home.Services.PortSIPService
import evon.home.Services.SIPState
import evon.home.helpers.EvonAPIService
import evon.home.helpers.trace
import evon.home.models.PermissionCodes
import evon.home.notification.data.ActionType
import evon.home.notification.data.NotificationCustomData
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.text.Charsets
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Intent extra keys read in onCreate; the start-call key holds a boolean and the others hold
 * strings.
 */
const val SIP_CALL_ACTIVITY_CALLEE_KEY = "SIP_CALL_ACTIVITY_CALLEE"
const val SIP_CALL_ACTIVITY_DISPLAY_NAME_KEY = "SIP_CALL_ACTIVITY_DISPLAY_NAME"
const val SIP_CALL_ACTIVITY_START_CALL_KEY = "SIP_CALL_ACTIVITY_START_CALL"
const val SIP_CALL_ACTIVITY_SERIAL_KEY = "SIP_CALL_ACTIVITY_SERIAL"
const val SIP_CALL_ACTIVITY_CUSTOM_DATA_KEY = "SIP_CALL_ACTIVITY_CUSTOM_DATA"
const val SIP_CALL_ACTIVITY_INSTANCE_ID_KEY = "SIP_CALL_ACTIVITY_INSTANCE_ID_KEY"

class SIPCallActivity : AppCompatActivity() {

    private var displayName = ""
    private var serial = ""
    private var callee = ""
    /**
     * Door instance that receives SipCallEnded after a call; when empty, that call is skipped.
     */
    private var doorInstanceId = ""
    /**
     * Camera instance taken from the cam-id attribute; while it is empty, live frame polling and
     * image-set requests return at once.
     */
    private var camInstanceId = ""

    /**
     * Snapshot path from the notification's extended info; getImage strips a leading slash before
     * fetching.
     */
    private var imageUrl: String? = null

    /**
     * URL of the most recent live frame being downloaded.
     */
    private var lastImageRequest = ""
    /**
     * Set while a live frame fetch (URL lookup plus image download) is outstanding, so the 500 ms
     * timer skips ticks instead of stacking requests.
     */
    var imageRequestInProgress = false
    /**
     * Set while a RequestImageSet call is outstanding, so at most one is in flight at a time.
     */
    private var _imageRequestSending = false

    /**
     * Becomes true only after EvonAPIService.initialize reports no error; every API path checks it
     * first.
     */
    private var apiInitialized = false
    private var api: EvonAPIService? = null
    private val sip = SIPHelper(this)
    /**
     * Lower bound for the SIP log shown on long press; onCreate moves it 30 s back.
     */
    private var startDate: Date = Date()
    /**
     * Set by an ERROR status and cleared by INITIALIZING, INITIALIZED, CALLING or CONNECTED. While
     * set, it keeps the failure text on ENDED, suppresses the automatic close and brings the start
     * button back after the call.
     */
    private var sipError = false
    private var customData: NotificationCustomData? = null
    private var requestImageHandler: Timer? = null
    private var liveImageHandler: Timer? = null
    /**
     * True while the snapshot fills the main image; false while the live image is in front and the
     * snapshot is shown small.
     */
    private var isSnapshotMaximized = true
    /**
     * Set when the notification carries a show-video-standard attribute, whatever its value; it
     * controls the switch button and the live restart on resume.
     */
    private var hasLiveFeature = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starting 30 s earlier includes SIP log entries written just before this screen opened;
        // for example, opening at 10:00:30 shows entries from 10:00:00 on.
        startDate = Date(Date().time - 30 * 1000)
        setContentView(R.layout.activity_s_i_p_call)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        displayName = intent.getStringExtra(SIP_CALL_ACTIVITY_DISPLAY_NAME_KEY).toString()
        if (displayName == "") displayName = getString(R.string.door_station)
        doorInstanceId = intent.getStringExtra(SIP_CALL_ACTIVITY_INSTANCE_ID_KEY).toString()
        findViewById<TextView>(R.id.sip_door_header).text = displayName
        serial = intent.getStringExtra(SIP_CALL_ACTIVITY_SERIAL_KEY).toString()
        callee = intent.getStringExtra(SIP_CALL_ACTIVITY_CALLEE_KEY).toString()
        if (callee == "") {
            findViewById<Button>(R.id.start_call_button).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.start_call_button).visibility = View.VISIBLE
        }
        // The auto-start extra places the call immediately, using only the callee and display name
        // read above.
        if (intent.getBooleanExtra(SIP_CALL_ACTIVITY_START_CALL_KEY, false)) {
            startCall()
        }
        val customDataStr = intent.getStringExtra(SIP_CALL_ACTIVITY_CUSTOM_DATA_KEY)
        if (customDataStr != null && customDataStr != "") {
            // Unknown keys are ignored so extra payload fields don't fail decoding. A missing or
            // empty string leaves customData null, which means no snapshot, no live feature and no
            // action buttons.
            val format = Json { ignoreUnknownKeys = true }
            customData = format.decodeFromString<NotificationCustomData>(customDataStr)
        }
        val customDataExtendedInfo = customData?.extendedInfo
        imageUrl = customDataExtendedInfo?.image

        // Maps each service status to subheader text. INITIALIZING and INITIALIZED always use
        // string resources; CALLING, CONNECTED and ERROR keep a text supplied with the event and
        // fall back to resources when it is null; unlisted statuses clear the text.
        PortSIPService.StatusUpdated.add { status: SIPState, text: String? ->
            var t = text
            when (status) {
                SIPState.INITIALIZING -> {
                    sipError = false
                    t = getString(R.string.sip_registration)
                }

                SIPState.INITIALIZED -> {
                    sipError = false
                    t = getString(R.string.sip_registration_succeded)
                }

                SIPState.CALLING -> {
                    sipError = false
                    // The resource text has a $0 placeholder, which is filled with the generic
                    // door station name, not displayName.
                    if (t == null) t = getString(R.string.sip_calling).replace(
                        "$0",
                        getString(R.string.door_station)
                    )
                }

                SIPState.CONNECTED -> {
                    sipError = false
                    if (t == null) t = getString(R.string.sip_connected_to).replace(
                        "$0",
                        getString(R.string.door_station)
                    )
                }

                SIPState.ERROR -> {
                    sipError = true
                    if (t == null) t = getString(R.string.sip_call_failed)
                }

                SIPState.ENDED -> {
                    if (!sipError) {
                        sipError = false
                        t = getString(R.string.sip_call_ended)
                    } else {
                        // leave sip error message
                        t = findViewById<TextView>(R.id.sip_door_subheader).text as String
                    }
                }
                else -> {
                    t = ""
                }
            }
            // The colour follows the state: red while sipError is set, green when connected, black
            // otherwise. Because ENDED keeps sipError, a failed call stays red.
            findViewById<TextView>(R.id.sip_door_subheader).text = t
            if (sipError) findViewById<TextView>(R.id.sip_door_subheader).setTextColor(
                ContextCompat.getColor(this, R.color.evonRed)
            ) else if (status == SIPState.CONNECTED) findViewById<TextView>(R.id.sip_door_subheader).setTextColor(
                ContextCompat.getColor(this, R.color.evonGreen)
            ) else findViewById<TextView>(R.id.sip_door_subheader).setTextColor(
                ContextCompat.getColor(this, R.color.evonBlack)
            )
        }

        // After a call ends without error, the screen closes itself 3 s later; after an error it
        // stays open so the message can be read and the call retried.
        PortSIPService.CallEnded.add {
            if (!sipError) {
                val timerCloseSIPActivity = Timer("CloseDialog", false)
                timerCloseSIPActivity.schedule(1000 * 3L) {
                    closeActivity()
                }
            }
        }

        // showLive needs the value to be exactly the string true, while hasLiveFeature only needs
        // the attribute to exist. A value of false therefore shows the switch button but opens on
        // the snapshot.
        var showLive = false
        val liveAttr =
            customData?.attributes?.firstOrNull { it.name == "show-video-standard" }
        if (liveAttr?.value == "true") showLive = true
        if (liveAttr != null) hasLiveFeature = true

        val cameraAttr =
            customData?.attributes?.firstOrNull { it.name == "cam-id" }
        cameraAttr?.value?.let { camInstanceId = it }

        if (hasLiveFeature) findViewById<Button>(R.id.switch_live_button).visibility =
            View.VISIBLE else findViewById<Button>(R.id.switch_live_button).visibility = View.GONE
        // The snapshot and the optional live view wait for API initialization because both fetch
        // through the API; after an initialization error neither runs.
        initializeAPI {
            getImage()
            if (showLive) showLiveImage()
        }

        findViewById<Button>(R.id.start_call_button).setOnClickListener(View.OnClickListener {
            startCall()
        })

        findViewById<Button>(R.id.end_call_button).setOnClickListener(View.OnClickListener {
            // Hang-up stops the call service directly rather than going through
            // SIPHelper.endSIPCall.
            stopService(Intent(this, PortSIPService::class.java))
        })

        findViewById<ImageButton>(R.id.close_button).setOnClickListener(View.OnClickListener {
            // with call active -> close leads to hangup
            if (findViewById<Button>(R.id.end_call_button).visibility == View.VISIBLE) {
                stopService(Intent(this, PortSIPService::class.java))
                val timerCloseSIPActivity = Timer("CloseDialog", false)
                timerCloseSIPActivity.schedule(object : TimerTask() {
                    override fun run() {
                        closeActivity()
                    }
                }, 1000 * 3L)
            } else {
                closeActivity()
            }
        })

        findViewById<Button>(R.id.switch_live_button).setOnClickListener(View.OnClickListener {
            // Toggles views: showLiveImage starts the polling timers and showSnapshot cancels
            // them.
            if (isSnapshotMaximized) showLiveImage() else showSnapshot()
        })

        // long press on status shows the SIP log entries of this session
        findViewById<TextView>(R.id.sip_door_subheader).setOnLongClickListener {
            // Collects the SIP-tagged log entries since startDate as one string, which the dialog
            // shows and the mail body reuses.
            val currentSipTraceMessages = trace.getLogsByTagString(
                "SIP",
                startDate
            )

            val sipTraceDialog = AlertDialog.Builder(this)
            sipTraceDialog.setTitle(getString(R.string.sip_debug_log))
            sipTraceDialog.setMessage(currentSipTraceMessages)
            // The send button builds a mailto intent with the log as subject and text and lets the
            // user pick an app through a chooser.
            sipTraceDialog.setPositiveButton(
                getString(R.string.sip_debug_log_send)
            ) { dialog, which ->
                val intent = Intent(
                    Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@vendor.example", null
                    )
                )
                intent.putExtra(
                    Intent.EXTRA_SUBJECT, getString(R.string.sip_debug_log)
                )
                intent.putExtra(Intent.EXTRA_TEXT, currentSipTraceMessages)
                startActivity(
                    Intent.createChooser(
                        intent, getString(R.string.sip_debug_log_send)
                    )
                )
            }
            sipTraceDialog.create().show()
            // Returning true marks the long press as consumed.
            true
        }

        // REST action buttons are stacked upward from the start-call button. Each new button is
        // anchored 32 px above the previous one and aligned to its start and end with 44 px
        // margins, so the second REST button sits above the first.
        val buttons = customData?.extendedInfo?.buttons
        var lastButton: Button = findViewById<Button>(R.id.start_call_button)
        buttons?.let {
            for (button in it) {
                // dynamically build buttons
                if (button.actionType != null && button.actionType == ActionType.REST.type) {
                    val actionButton = Button(this)
                    actionButton.text = button.text
                    // A generated id is needed because ConstraintSet refers to views by id.
                    actionButton.id = View.generateViewId()
                    actionButton.setTextColor(resources.getColor(R.color.evonWhite))
                    actionButton.setBackgroundColor(resources.getColor(R.color.evonBlue))
                    actionButton.layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    )
                    val constraintLayout =
                        findViewById<ConstraintLayout>(R.id.sip_activity_constraint_layout)
                    constraintLayout.addView(actionButton)
                    // The set is cloned after addView so it includes the new button, then applied
                    // back to the same layout.
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(
                        findViewById<ConstraintLayout>(R.id.sip_activity_constraint_layout)
                    )
                    constraintSet.connect(
                        actionButton.id,
                        ConstraintSet.BOTTOM,
                        lastButton.id,
                        ConstraintSet.TOP,
                        32
                    )
                    constraintSet.connect(
                        actionButton.id,
                        ConstraintSet.START,
                        lastButton.id,
                        ConstraintSet.START,
                        44
                    )
                    constraintSet.connect(
                        actionButton.id, ConstraintSet.END, lastButton.id, ConstraintSet.END, 44
                    )
                    constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.sip_activity_constraint_layout))
                    // Clicks do nothing until the API has initialized, because makeAPICall checks
                    // that first.
                    actionButton.setOnClickListener { makeAPICall(button.action, button.actionType) }
                    lastButton = actionButton
                }
            }
        }
    }

    /**
     * Runs a REST action written as an instance path and a method name separated by the final dot.
     * For example, a.b.c calls method c on instance a.b, and an action with no dot calls it on an
     * empty instance id. A failure shows a long toast and success a short one; the result data is
     * ignored.
     */
    private fun makeAPICall(action: String?, actionType: Number?) {
        if (!apiInitialized) return
        if (actionType == ActionType.REST.type) {
            val methodInfos = action!!.split("\\.".toRegex())
            val methodName = methodInfos.last()
            val instanceId = methodInfos.dropLast(1).joinToString(".")
            api!!.callMethod(instanceId, methodName, fun(error, _) {
                if (error != null) {
                    Toast.makeText(
                        this@SIPCallActivity,
                        R.string.rest_failed,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this@SIPCallActivity,
                        R.string.rest_succeeded,
                        Toast.LENGTH_SHORT
                    ).show()
                    trace.info("NotificationButtonRec", "Method successfully called")
                }
            })
        }
    }

    /**
     * Without RECORD_AUDIO it only requests the permission, and onRequestPermissionsResult calls
     * back in here when it is granted. With the permission, the buttons switch to the in-call
     * state and SIPHelper starts the call with onCallEnded as its end callback.
     */
    private fun startCall() {
        // check permissions
        if (ActivityCompat.checkSelfPermission(
                this@SIPCallActivity,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // INVISIBLE rather than GONE keeps the start button's space in the layout, which the
            // dynamic action buttons are anchored to.
            findViewById<Button>(R.id.start_call_button).visibility = View.INVISIBLE
            findViewById<Button>(R.id.end_call_button).visibility = View.VISIBLE
            sip.startSIPCall(callee, displayName, ::onCallEnded)
        } else {
            ActivityCompat.requestPermissions(
                this@SIPCallActivity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                PermissionCodes.RECORD_AUDIO.code
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The call is retried only when the first result for the audio request is a grant; a
        // denial leaves the screen unchanged.
        if (requestCode == PermissionCodes.RECORD_AUDIO.code && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCall()
    }

    /**
     * Creates the API client for the door serial and runs the callback once initialization
     * succeeds. An error is only logged, which leaves apiInitialized false so every API-dependent
     * feature stays inactive.
     */
    private fun initializeAPI(initialized: () -> Unit) {
        api = EvonAPIService(serial, this)
        api!!.initialize(fun(error) {
            if (error != null) {
                trace.error("SIP", "Error calling method $error")
            } else {
                apiInitialized = true
                initialized()
            }
        })
    }

    // there is a live feature available for this door: show live bitmap
    private fun showLiveImage() {
        // If the API is not ready, startLiveRequest does nothing and the live view keeps whatever
        // image it already has.
        startLiveRequest()
        isSnapshotMaximized = false
        findViewById<ImageView>(R.id.door_live_image).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.door_image).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.door_image_small).visibility = View.VISIBLE
        findViewById<Button>(R.id.switch_live_button).text = getString(R.string.show_snapshot)
    }

    // there is a live feature available for this door: show snapshot bitmap
    private fun showSnapshot() {
        pauseLiveRequest()
        isSnapshotMaximized = true
        findViewById<ImageView>(R.id.door_live_image).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.door_image).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.door_image_small).visibility = View.INVISIBLE
        findViewById<Button>(R.id.switch_live_button).text = getString(R.string.show_live)
    }

    // image that is sent with door notification -> show snapshot
    private fun getImage() {
        // Nothing happens without a snapshot path. A leading slash is removed once and stored
        // back; for example, /images/door.jpg becomes images/door.jpg.
        if (imageUrl == null || imageUrl == "") return
        if (imageUrl!!.startsWith("/")) {
            imageUrl = imageUrl!!.replaceFirst("/", "")
        }
        // The decoded snapshot fills both the large and the small view. It also fills the live
        // view, but only if that view has no image yet, so live mode shows something before the
        // first frame arrives.
        api!!.get(imageUrl!!, false) { error, data ->
            if (error == null && data != null) {
                val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
                findViewById<ImageView>(R.id.door_image).setImageBitmap(bmp)
                findViewById<ImageView>(R.id.door_image_small).setImageBitmap(bmp)
                if (findViewById<ImageView>(R.id.door_live_image).drawable == null) {
                    findViewById<ImageView>(R.id.door_live_image).setImageBitmap(bmp)
                }
            }
        }
    }

    // getLiveImage will be called within an interval of 500ms
    private fun startLiveRequest() {
        // Both timers are recreated because a cancelled Timer cannot schedule again, and any
        // earlier timer is cancelled first so only one of each runs. Frame fetches run at a fixed
        // rate; image-set requests run with a fixed delay after one immediate call.
        if (apiInitialized && api != null) {
            liveImageHandler?.cancel()
            liveImageHandler = Timer()
            liveImageHandler!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    getLiveImage()
                }
            }, 0, 500)

            // initial set image requests
            setImageRequest()

            // setImageRequests will be called within an interval of 200ms
            requestImageHandler?.cancel()
            requestImageHandler = Timer()
            requestImageHandler!!.schedule(object : TimerTask() {
                override fun run() {
                    setImageRequest()
                }
            }, 0, 200)
        }
    }

    // live requests will be stopped
    private fun pauseLiveRequest() {
        // Cancelling stops future ticks only; a request already in flight still completes its
        // callback.
        liveImageHandler?.cancel()
        requestImageHandler?.cancel()
    }

    /**
     * Asks the camera instance to produce a new image. The flag is cleared on success and error
     * alike, so the next tick can send again.
     */
    private fun setImageRequest() {
        if (!apiInitialized || api == null || camInstanceId.isEmpty()) return
        // image request is still being processed, return
        if (_imageRequestSending) return
        _imageRequestSending = true
        api!!.callMethod(camInstanceId, "RequestImageSet", fun(error, _) {
            if (error != null) {
                trace.error("NotificationButtonRec", "Unable to set image request!")
            }
            _imageRequestSending = false
        })
    }

    // request the url of the current live image and load it
    private fun getLiveImage() {
        // Fetching is two steps. The camera's Image resource returns JSON whose statusCode must be
        // 200 and whose data string is the frame URL, and that URL is then downloaded into the
        // live view. Every exit path clears imageRequestInProgress, because leaving it set would
        // block all later ticks.
        if (imageRequestInProgress || !apiInitialized || api == null || camInstanceId.isEmpty()) return
        imageRequestInProgress = true
        api!!.get("instances/${camInstanceId}/Image") { error, data ->

            if (error != null || data == null) {
                trace.error("NotificationButtonRec", "Error getting live image url")
                imageRequestInProgress = false
                return@get
            }
            // A body that is not JSON, or that lacks statusCode or data, ends up in the catch
            // branch.
            val responseString = data.toString(Charsets.UTF_8)
            var imageUrl: String
            try {
                val jsonObject = JSONObject(responseString)
                val statusCode = jsonObject.getInt("statusCode")
                if (statusCode != 200) {
                    trace.error("NotificationButtonRec", "Error getting live image url. $responseString")
                    imageRequestInProgress = false
                    return@get
                }
                imageUrl = jsonObject.getString("data")
            } catch (e: Exception) {
                trace.error("NotificationButtonRec", "Error getting live image url. $responseString")
                imageRequestInProgress = false
                return@get
            }

            // An empty data string is treated as a failure rather than fetched.
            if (imageUrl.isEmpty()) {
                trace.error("NotificationButtonRec", "Error getting live image url. Url not set.")
                imageRequestInProgress = false
                return@get
            }
            lastImageRequest = imageUrl;
            api!!.get(lastImageRequest, false) { liveError, liveData ->
                if (liveError == null && liveData != null) {
                    val bmp = BitmapFactory.decodeByteArray(liveData, 0, liveData.size)
                    findViewById<ImageView>(R.id.door_live_image).setImageBitmap(bmp)
                }
                // Cleared whether or not the download succeeded, so polling continues.
                imageRequestInProgress = false
            }
        }
    }

    /**
     * Called through SIPHelper when the service reports the call ended. It informs the door
     * instance and ignores the result; after an error it also puts the start button back so the
     * call can be retried.
     */
    private fun onCallEnded() {
        if (apiInitialized && doorInstanceId != "") api!!.callMethod(
            doorInstanceId, "SipCallEnded", fun(_, _) { })
        if (sipError) {
            findViewById<Button>(R.id.end_call_button).visibility = View.GONE
            findViewById<Button>(R.id.start_call_button).visibility = View.VISIBLE
        }
    }

    // close activity and go to main activity
    fun closeActivity() {
        // When this is the task root, finishing alone would leave no screen behind, so
        // MainActivity is started in a new, cleared task. Otherwise finish returns to the activity
        // below.
        if (isTaskRoot) {
            val mainActivityIntent = Intent(this, MainActivity::class.java)
            mainActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            this.finish()
            startActivity(mainActivityIntent)
        } else {
            finish()
        }
    }

    // back is only allowed while the close button is visible
    override fun onBackPressed() {
        if (findViewById<ImageButton>(R.id.close_button).visibility == View.VISIBLE) super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        pauseLiveRequest()
    }

    override fun onStop() {
        super.onStop()
        pauseLiveRequest()
    }

    /**
     * Pause and stop both cancel polling; resume restarts it only when the live view was in front,
     * which isSnapshotMaximized preserves.
     */
    override fun onResume() {
        super.onResume()
        if (!isSnapshotMaximized && hasLiveFeature) startLiveRequest()
    }
}
