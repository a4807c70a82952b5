/*
 * Logs in to a system and shows its page. onCreate shows a cancellable loading dialog and starts
 * LoginHandler.login with the intent extras. The result comes back through onLoginSucceeded, which
 * leaves on error or sets the token cookie and loads the page with a JavaScript bridge named
 * MessageClient. Requests from the page reach onWebCallRequest on the UI thread, and StartSIPCall
 * launches the SIP call screen. The bridge observer follows pause and resume, and Logout is the
 * shared exit for the bridge and for failed auto-logins.
 */
package evon.home

import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import evon.home.helpers.LoginHandler
import evon.home.helpers.NativeWebViewInterface
import evon.home.helpers.OnLoginSucceeded
import evon.home.models.IWebInterfaceHandler
import evon.home.models.WebCallRequest
import evon.home.models.WebCallResponse
import evon.home.sip.SIPCallActivity
import evon.home.sip.SIP_CALL_ACTIVITY_CALLEE_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_DISPLAY_NAME_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_INSTANCE_ID_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_SERIAL_KEY
import evon.home.sip.SIP_CALL_ACTIVITY_START_CALL_KEY

/**
 * Intent extra keys for starting this activity. SavedSystemsActivity fills all of them except the
 * old address and user, which are read as nullable.
 */
const val WEBVIEW_ADDRESS_KEY = "address"
const val WEBVIEW_USER_KEY = "user"
const val WEBVIEW_PASSWORD_KEY = "password"
const val WEBVIEW_IS_AUTO_LOGIN_KEY = "isAutoLogin"
const val WEBVIEW_RESTORED_KEY = "isRestored"
const val WEBVIEW_STORE_ENGINE_ON_SUCCESS_KEY = "storeEngineOnSuccess"
const val WEBVIEW_OLD_USER_KEY = "oldUser"
const val WEBVIEW_OLD_ADDRESS_KEY = "oldAddress"

/**
 * Logs in to the engine given by the intent extras, then shows the engine's page with the session
 * and answers the page's native requests.
 */
class WebViewActivity : AppCompatActivity(), OnLoginSucceeded, IWebInterfaceHandler {
    private var loginHandler: LoginHandler? = null
    private var loadingDialog: LoadingDialog? = null
    private var webInterface: NativeWebViewInterface? = null
    private var serial: String? = null
    /**
     * Read in onLoginSucceeded to choose between Logout and a plain finish when the login fails.
     */
    private var isAutoLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        isAutoLogin = intent.getBooleanExtra(WEBVIEW_IS_AUTO_LOGIN_KEY, false)

        loginHandler = LoginHandler(this, this, storeEngineOnSuccess = intent.getBooleanExtra(WEBVIEW_STORE_ENGINE_ON_SUCCESS_KEY, false))
        // Cancelling the dialog cancels the login and leaves the screen.
        loadingDialog = LoadingDialog(this)
        loadingDialog!!.setOnCancelListener {
            loginHandler?.cancel()
            finish()
        }
        loadingDialog!!.show()

        // Missing address, user or password extras become empty strings, while the old address and
        // user are passed on as null.
        loginHandler!!.login(
            intent.getStringExtra(WEBVIEW_ADDRESS_KEY) ?: "", intent.getStringExtra(WEBVIEW_USER_KEY) ?: "",
            intent.getStringExtra(WEBVIEW_PASSWORD_KEY) ?: "", intent.getBooleanExtra(WEBVIEW_RESTORED_KEY, false),
            intent.getStringExtra(WEBVIEW_OLD_ADDRESS_KEY), intent.getStringExtra(WEBVIEW_OLD_USER_KEY), isAutoLogin
        )
    }

    /**
     * Also called on failure: a non-null error means the login failed and the other values are not
     * used.
     */
    override fun onLoginSucceeded(error: Exception?, token: String?, cookieExpires: String?, engineName: String?, language: String?, serial: String?, https: Boolean?, url: String?) {
        loadingDialog?.dismiss()
        if (error != null) {
            // LoginHandler has shown the error; a failed auto-login goes back to the start.
            if (isAutoLogin) Logout() else finish()
            return
        }
        // Kept for SIP calls; a null serial is sent there as an empty string.
        this.serial = serial

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The cookie is set for the page URL before loadUrl, so the first request carries the
        // token. The url!! below requires a successful result to include the URL.
        CookieManager.getInstance().setCookie(url, "token=$token; Expires=$cookieExpires")

        webInterface = NativeWebViewInterface(webView) { Logout() }
        webView.addJavascriptInterface(webInterface!!, "MessageClient")
        webInterface!!.initialize()
        // Each bridge request is cast to WebCallRequest and handled on the UI thread, where
        // starting activities and sending responses happen.
        webInterface!!.addObserver { _, request -> runOnUiThread { onWebCallRequest(request as WebCallRequest) } }
        webView.loadUrl(url!!)
    }

    private fun onWebCallRequest(request: WebCallRequest) {
        // Only StartSIPCall is answered; any other method name gets no response. Missing arguments
        // become empty strings, and "true" is sent as soon as the call screen is started.
        if (request.MethodName == "StartSIPCall") {
            val intent = Intent(this, SIPCallActivity::class.java)
            intent.putExtra(SIP_CALL_ACTIVITY_CALLEE_KEY, request.Args.getOrElse(0) { "" })
            intent.putExtra(SIP_CALL_ACTIVITY_DISPLAY_NAME_KEY, request.Args.getOrElse(1) { "" })
            intent.putExtra(SIP_CALL_ACTIVITY_INSTANCE_ID_KEY, request.Args.getOrElse(2) { "" })
            intent.putExtra(SIP_CALL_ACTIVITY_SERIAL_KEY, serial ?: "")
            intent.putExtra(SIP_CALL_ACTIVITY_START_CALL_KEY, true)
            startActivity(intent)
            webInterface?.sendResponse(WebCallResponse(request.SequenceId, "true"))
        }
    }

    override fun onPause() {
        super.onPause()
        // Before a successful login the bridge is null, so these pause and resume calls do
        // nothing.
        webInterface?.stopObserver()
    }

    override fun onResume() {
        super.onResume()
        webInterface?.startObserver()
    }

    /**
     * Drops the auto-login and returns to the start without logging in again.
     */
    override fun Logout() {
        // Drops the stored auto-login and passes false to MainActivity, so it does not log in
        // again right away; finish then removes this screen.
        loginHandler?.removeAutoLogin()
        startActivity(Intent(this, MainActivity::class.java).putExtra(MAIN_ACTIVITY_DO_AUTO_LOGIN_KEY, false))
        finish()
    }
}
