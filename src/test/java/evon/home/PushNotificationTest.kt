package evon.home

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.google.firebase.messaging.RemoteMessage
import evon.home.Services.MessagingService
import evon.home.Services.NotificationButtonReceiver
import evon.home.Services.PortSIPService
import evon.home.helpers.PasswordManager
import evon.stubs.EngineStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private lateinit var standIn: EngineStandIn
    private val notifications get() = shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun start() {
        standIn = startStandIn()
        PortSIPService.CallEnded.clear()
        PortSIPService.StatusUpdated.clear()
    }
    @After fun stop() { standIn.stop() }

    private fun saveHome() = PasswordManager(app()).run { StoreEngine(home()); StoreEngine(homeRelay()) }

    private fun button(text: String, action: String, type: Int, vararg params: String) =
        """{"Text":"$text","Action":"$action","ActionType":$type,"Parameters":[${params.joinToString(",") { """{"Type":"string","Value":"$it"}""" }}]}"""

    /** Only a push with an image fetches it; the others leave no HTTP callback running past their test. */
    private fun custom(serial: String, vararg buttons: String, image: String = "") =
        """{"InstanceName":"Door1","PanelName":"Entrance","NotificationId":"7","Serial":"$serial",
           "ExtendedInfo":{"Image":"$image","Buttons":[${buttons.joinToString(",")}]}}"""

    /** Delivers a push as FCM does and returns the newest notification shown. */
    private fun push(custom: String?): Notification {
        val data = mutableMapOf("title" to "Door bell", "message" to "Someone rings")
        custom?.let { data["custom"] = it }
        val before = notifications
        Robolectric.buildService(MessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("x@fcm").setData(data).build())
        return (notifications - before.toSet()).single()
    }

    /** Android hands a pressed notification button to the receiver with the PendingIntent's intent. */
    private fun press(action: Notification.Action) =
        NotificationButtonReceiver().onReceive(app(), shadowOf(action.actionIntent).savedIntent)

    @Test fun pushShowsRelayButtonsAndThenTheFetchedPicture() {
        saveHome()
        val shown = push(custom("SN-1001", button("Open", "Door1.Open", 0), button("Light", "Light1.SwitchOn", 0), image = "/images/door.png"))
        assertEquals("Door bell", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Open", "Light"), shown.actions.map { it.title.toString() })
        val intents = shown.actions.map { shadowOf(it.actionIntent).savedIntent }
        assertEquals(listOf("Door1.Open", "Light1.SwitchOn"), intents.map { it.getStringExtra("Action") })
        assertTrue(intents.all { it.getStringExtra("address") == "123456" && it.getIntExtra("ActionType", -1) == 0 })

        // the same notification is replaced by one carrying the door image
        waitFor { notifications.single().extras.get(Notification.EXTRA_PICTURE) != null }
        assertEquals(listOf("Open", "Light"), notifications.single().actions.map { it.title.toString() })
    }

    @Test fun pushWithoutCustomDataOrSavedEngineHasNoButtons() {
        val plain = push(null)
        assertNull(plain.actions)
        assertEquals("Someone rings", plain.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertNull(push(custom("SN-9009", button("Open", "Door1.Open", 0))).actions)
    }

    @Test fun restButtonsCallTheEngineAndToastTheOutcome() {
        saveHome()
        val shown = push(custom("SN-1001", button("On", "Light1.SwitchOn", 0), button("Boom", "Light1.Explode", 0), button("Dim", "Light1.Dim", 0, "50")))
        press(shown.actions[0])
        waitFor { ShadowToast.getTextOfLatestToast() == app().getString(R.string.rest_succeeded) }
        assertEquals(listOf("SN-1001 Light1.SwitchOn"), standIn.calls)

        press(shown.actions[1])
        waitFor { ShadowToast.getTextOfLatestToast() == app().getString(R.string.rest_failed) }
        assertEquals(listOf("SN-1001 Light1.SwitchOn"), standIn.calls)

        // a button's parameters go with its call, here and in the older receiver
        press(shown.actions[2])
        evon.home.notification.NotificationButtonReceiver().onReceive(app(), Intent().putExtra("Action", "Light1.Dim")
            .putExtra("params", arrayOf("20")).putExtra("serial", "SN-1001"))
        waitFor { standIn.calls.size == 3 }
        assertEquals(setOf("SN-1001 Light1.Dim[50]", "SN-1001 Light1.Dim[20]"), standIn.calls.drop(1).toSet())
    }

    @Test fun eachPushKeepsItsOwnButtonsAndContentIntent() {
        saveHome()
        PasswordManager(app()).StoreEngine(office())
        val first = push(custom("SN-1001", button("On", "Light1.SwitchOn", 0)))
        val second = push(custom("SN-2002", button("Leave", "SceneApp9.Execute", 0)))
        press(first.actions[0])
        waitFor { ShadowToast.getTextOfLatestToast() == app().getString(R.string.rest_succeeded) }
        assertEquals(listOf("SN-1001 Light1.SwitchOn"), standIn.calls)

        second.contentIntent.send()
        first.contentIntent.send()
        assertEquals(listOf(MainActivity::class.java.name, MainActivity::class.java.name),
            List(2) { shadowOf(app()).nextStartedActivity.component!!.className })
    }

    @Test fun callButtonStartsTheCallAndReportsItsEndToTheDoor() {
        shadowOf(app().packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        saveHome()
        evon.home.Services.notificationId = 1 // a fresh process
        press(push(custom("SN-1001", button("Call", "StartSIPCall", 1, "sip:door@home", "Front door", "Door1"))).actions[0])

        val started = shadowOf(app()).nextStartedService
        assertEquals(ComponentName(app(), PortSIPService::class.java), started.component)
        assertEquals("sip:door@home", started.getStringExtra("callee"))
        assertEquals("Front door", started.getStringExtra("calleeDisplayname"))
        Robolectric.buildService(PortSIPService::class.java, started).create().startCommand(0, 1)
        waitFor { "SN-1001 Door1.SipCallEnded" in standIn.calls }
        // the call notification must not have replaced (and then cancelled) the door push
        assertEquals("Door bell", notifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun callButtonWithoutMicrophoneOnlyToasts() {
        shadowOf(app().packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false)
        saveHome()
        press(push(custom("SN-1001", button("Call", "StartSIPCall", 1, "sip:door@home", "Front door", "Door1"))).actions[0])
        assertEquals(app().getString(R.string.sip_feature_missing), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app()).nextStartedService)
    }
}
