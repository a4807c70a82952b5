package evon.home

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import evon.home.Services.PortSIPService
import evon.home.Services.SIPState
import evon.home.helpers.PasswordManager
import evon.home.models.PermissionCodes
import evon.home.sip.SIPCallActivity
import evon.home.sip.SIP_CALL_ACTIVITY_CALLEE_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_CUSTOM_DATA_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_DISPLAY_NAME_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_INSTANCE_ID_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_SERIAL_KEY
import evon.stubs.EngineStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SIPCallTest {
    private lateinit var standIn: EngineStandIn
    private val statuses = ArrayList<Pair<SIPState, String?>>()
    private var callsEnded = 0
    private val wrongLicence get() = app().getString(R.string.sip_wrong_license_key)

    @Before fun start() {
        standIn = startStandIn()
        PortSIPService.CallEnded.clear()
        PortSIPService.StatusUpdated.clear()
    }
    @After fun stop() { standIn.stop() }

    private fun listen() {
        PortSIPService.StatusUpdated.add { state, text -> statuses.add(state to text) }
        PortSIPService.CallEnded.add { callsEnded++ }
    }

    private fun runService(intent: Intent) = Robolectric.buildService(PortSIPService::class.java, intent).create().startCommand(0, 1).get()

    @Test fun callWithoutLicenceReportsTheErrorAndStops() {
        listen()
        val service = runService(Intent(app(), PortSIPService::class.java).putExtra("callee", "sip:door@home"))
        val initializing = SIPState.INITIALIZING to null
        assertEquals(listOf(initializing, SIPState.ERROR to wrongLicence, initializing, SIPState.ERROR to wrongLicence), statuses)
        assertEquals(1, callsEnded)
        assertTrue(shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun startWithoutCalleeOnlyStops() {
        listen()
        val service = runService(Intent(app(), PortSIPService::class.java))
        assertTrue(statuses.isEmpty())
        assertEquals(1, callsEnded)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private val customData = """{"Serial":"SN-1001","Attributes":[{"Name":"cam-id","Value":"Cam1"},{"Name":"show-video-standard","Value":"true"}],
        "ExtendedInfo":{"Image":"/images/door.png","Buttons":[{"Text":"Open","Action":"Door1.Open","ActionType":0}]}}"""

    @Test fun callScreenShowsImagesRunsButtonsAndReportsTheCallStatus() {
        shadowOf(app().packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        PasswordManager(app()).StoreEngine(home())
        val controller = Robolectric.buildActivity(SIPCallActivity::class.java, Intent(app(), SIPCallActivity::class.java)
            .putExtra(SIP_CALL_ACTIVITY_CALLEE_KEY, "sip:door@home").putExtra(SIP_CALL_ACTIVITY_DISPLAY_NAME_KEY, "Front door")
            .putExtra(SIP_CALL_ACTIVITY_SERIAL_KEY, "SN-1001").putExtra(SIP_CALL_ACTIVITY_INSTANCE_ID_KEY, "Door1")
            .putExtra(SIP_CALL_ACTIVITY_CUSTOM_DATA_KEY, customData)).setup()
        val activity = controller.get()
        try {
            assertEquals("Front door", activity.findViewById<TextView>(R.id.sip_door_header).text.toString())
            fun bitmap(id: Int) = (activity.findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap
            waitFor { bitmap(R.id.door_image) != null }
            waitFor { bitmap(R.id.door_live_image).let { it != null && it !== bitmap(R.id.door_image) } }
            waitFor { "SN-1001 Cam1.RequestImageSet" in standIn.calls }

            val layout = activity.findViewById<View>(R.id.sip_activity_constraint_layout)
            val open = ArrayList<View>().also { layout.findViewsWithText(it, "Open", View.FIND_VIEWS_WITH_TEXT) }
            (open.single() as Button).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == app().getString(R.string.rest_succeeded) }
            assertTrue("SN-1001 Door1.Open" in standIn.calls)

            activity.findViewById<Button>(R.id.start_call_button).performClick()
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            activity.onRequestPermissionsResult(PermissionCodes.RECORD_AUDIO.code,
                arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
            runService(shadowOf(activity).nextStartedService)
            val status = activity.findViewById<TextView>(R.id.sip_door_subheader)
            assertEquals(wrongLicence, status.text.toString())
            assertEquals(ContextCompat.getColor(app(), R.color.evonRed), status.currentTextColor)
            waitFor { "SN-1001 Door1.SipCallEnded" in standIn.calls }

            status.performLongClick()
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Wrong license key"))

            activity.findViewById<View>(R.id.close_button).performClick()
            assertTrue(activity.isFinishing)
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
