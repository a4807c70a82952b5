package evon.home

import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import evon.home.helpers.LoginHandler
import evon.home.helpers.NativeWebViewInterface
import evon.home.helpers.PasswordManager
import evon.home.sip.SIPCallActivity
import evon.home.sip.SIP_CALL_ACTIVITY_CALLEE_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_DISPLAY_NAME_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_INSTANCE_ID_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_SERIAL_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_START_CALL_KEY
import evon.stubs.EngineStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private lateinit var standIn: EngineStandIn

    @Before fun start() { standIn = startStandIn() }
    @After fun stop() { standIn.stop() }

    /** Opens the screen with the intent ManualLoginActivity sends. */
    private fun open(address: String = "127.0.0.1", password: String = "secret", autoLogin: Boolean = false): WebViewActivity {
        val intent = Intent(app(), WebViewActivity::class.java).putExtra(WEBVIEW_ADDRESS_KEY, address)
            .putExtra(WEBVIEW_USER_KEY, "admin").putExtra(WEBVIEW_PASSWORD_KEY, password).putExtra(WEBVIEW_RESTORED_KEY, false)
            .putExtra(WEBVIEW_IS_AUTO_LOGIN_KEY, autoLogin).putExtra(WEBVIEW_STORE_ENGINE_ON_SUCCESS_KEY, true)
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    private fun WebViewActivity.webView() = findViewById<WebView>(R.id.webView)

    private fun assertLoggedOut(activity: WebViewActivity) {
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertFalse(main.getBooleanExtra(MAIN_ACTIVITY_DO_AUTO_LOGIN_KEY, true))
        assertNull(LoginHandler.getAutoLogin(app()))
        assertTrue(activity.isFinishing)
    }

    @Test fun loginShowsPageStoresEngineStartsSipCallsAndLogsOutOnLoginRedirect() {
        val activity = open()
        val webView = shadowOf(activity.webView())
        waitFor { webView.lastLoadedUrl != null }
        assertEquals("http://127.0.0.1", webView.lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1")!!.contains("token="))
        assertEquals("SN-1001", PasswordManager(app()).GetEngines().single { it.address == "127.0.0.1" }.serial)
        assertEquals("127.0.0.1", LoginHandler.getAutoLogin(app())!!.address)

        (webView.getJavascriptInterface("MessageClient") as NativeWebViewInterface).nativeCall(
            "[{\"Timestamp\":1,\"sequenceId\":7,\"methodName\":\"StartSIPCall\",\"args\":[\"sip:door@home\",\"Front door\",\"Door1\"]}]")
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(SIPCallActivity::class.java.name, call.component!!.className)
        assertEquals(listOf("sip:door@home", "Front door", "Door1", "SN-1001"), listOf(SIP_CALL_ACTIVITY_CALLEE_KEY,
            SIP_CALL_ACTIVITY_DISPLAY_NAME_KEY, SIP_CALL_ACTIVITY_INSTANCE_ID_KEY, SIP_CALL_ACTIVITY_SERIAL_KEY).map { call.getStringExtra(it) })
        assertTrue(call.getBooleanExtra(SIP_CALL_ACTIVITY_START_CALL_KEY, false))

        // Ordinary navigation keeps the session; the engine's login page ends it.
        webView.webViewClient.doUpdateVisitedHistory(activity.webView(), "http://127.0.0.1/", false)
        assertNull(shadowOf(activity).nextStartedActivity)
        webView.webViewClient.doUpdateVisitedHistory(activity.webView(), "http://127.0.0.1/login", false)
        assertLoggedOut(activity)
    }

    @Test fun pageBridgePollsOnceAfterReloadsAndKeepsQuotesInArguments() {
        val scripts = ArrayList<String>()
        val webView = object : WebView(app()) { override fun loadUrl(url: String) { scripts += url } }
        val bridge = NativeWebViewInterface(webView) {}
        bridge.initialize()
        repeat(2) {
            shadowOf(webView).webViewClient.onPageFinished(webView, "http://127.0.0.1/")
            bridge.getIsVersion2(false)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(3, scripts.count { it.contains(".getRequests()") })

        bridge.callRTMethod("Switch", arrayOf("say \"hi\" \\", true, 3))
        shadowOf(Looper.getMainLooper()).idle()
        val args = JSONArray(scripts.last().substringAfter(".apply(").substringAfter(",").removeSuffix(");"))
        assertEquals(listOf("Switch", "say \"hi\" \\", true, 3), List(args.length()) { args.get(it) })
    }

    @Test fun wrongPasswordShowsErrorAndClosesOrLogsOutAfterAutoLogin() {
        val activity = open(password = "wrong")
        waitFor { activity.isFinishing }
        assertEquals(app().getString(R.string.login_error_credentials), ShadowToast.getTextOfLatestToast())
        assertTrue(PasswordManager(app()).GetEngines().isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)

        val auto = open(password = "wrong", autoLogin = true)
        waitFor { auto.isFinishing }
        assertLoggedOut(auto)
    }

    @Test fun cancellingTheLoadingDialogLeavesWithoutLoggingIn() {
        // An engine that takes the login request and answers nothing until its socket closes.
        val activity = ServerSocket(80, 5, InetAddress.getByName("127.0.0.5")).use {
            open(address = "127.0.0.5").also { activity ->
                ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cancel_loading).performClick()
                waitFor { activity.isFinishing }
            }
        }
        // The login now fails; the cancelled screen must ignore that answer.
        runCatching { waitFor(1500) { ShadowToast.getTextOfLatestToast() != null } }
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test fun relayIdLogsInThroughTheRelay() {
        standIn.stop()
        standIn = startStandIn("relay.example")
        val webView = shadowOf(open(address = "123456").webView())
        waitFor { webView.lastLoadedUrl != null }
        assertEquals("https://relay.example", webView.lastLoadedUrl)
    }
}
