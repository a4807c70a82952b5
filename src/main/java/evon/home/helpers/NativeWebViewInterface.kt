/*
 * Connects a page in a WebView with native code. A poll that runs once a second injects
 * JavaScript, which reads the page's pending requests and hands them back as JSON through
 * nativeCall, and each parsed request goes to observers as a WebCallRequest. Replies go back
 * through sendResponse, and native calls into the page go through callMethod or callRTMethod, all
 * as javascript: URLs posted on one shared Handler. initialize must run first, to load the bundled
 * certificate and install the WebViewClient. When a page finishes loading it is asked which client
 * object it uses, and its answer starts the poll.
 */
package evon.home.helpers

import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import evon.home.R
import evon.home.models.WebCallRequest
import evon.home.models.WebCallResponse
import java.io.BufferedInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.Observable
import org.json.JSONArray
import org.json.JSONObject

class NativeWebViewInterface(private val webView: WebView, private val loginRedirectHandler: () -> Unit) : Observable() {
    /**
     * Created on first use and then shared by every posting method, so the poll runnable is always
     * removed from the same Handler that queued it.
     */
    private var handler: Handler? = null
    private var request: Runnable? = null
    /**
     * Checked by the poll runnable before each run, so a run that was already dequeued when
     * stopObserver is called does not post itself again.
     */
    private var ended: Boolean = false
    /**
     * JavaScript expression for the page object that provides getRequests, receiveAnswer and
     * _client; getIsVersion2 swaps it for newer pages.
     */
    private var messageServer: String = "elocs.Vision.Common.MessageClient.getClient()._srv"
    /**
     * Filled by loadCertificates. If loading fails the list stays empty, and every SSL error is
     * then cancelled.
     */
    private val certificates: ArrayList<SslCertificate> = ArrayList()

    // Called from the page with a JSON array of pending native method requests.
    @JavascriptInterface
    fun nativeCall(msg: String) {
        try {
            val array = JSONArray(msg)
            for (i in 0 until array.length()) {
                // Each entry needs all four fields. A missing field throws, and the catch below
                // then drops this entry and every later one in the array.
                val obj = array.getJSONObject(i)
                val timestamp = obj.getInt("Timestamp")
                val seqId = obj.getInt("sequenceId")
                val methodName = obj.getString("methodName")
                val argsArray = obj.getJSONArray("args")
                val args = ArrayList<String>()
                for (j in 0 until argsArray.length()) {
                    // Each argument becomes its string form, so the number 5 arrives as "5" and a
                    // nested object arrives as its JSON text.
                    args.add(argsArray.get(j).toString())
                }

                val callRequest = WebCallRequest(timestamp, args, seqId, methodName)
                trace.info("WebView", "Call native method $methodName")

                // notifyObservers does nothing unless the changed flag is set, so the flag is set
                // again for each request.
                setChanged()
                notifyObservers(callRequest)
            }
        }
        catch (e: Exception) {
            trace.error("WebView", "Error parsing native method. $e")
        }
    }

    @JavascriptInterface
    fun getIsVersion2(isV2: Boolean) {
        if (isV2) {
            // Only the expression changes here. The poll script captures it when startObserver
            // builds the script, which is why startObserver runs next.
            this.messageServer = "E.CordovaClient._srv"
        }
        startObserver()
    }

    /**
     * Certificates load before the client is installed, because its SSL callback reads them. With
     * startObserving true the poll starts at once and uses the default message server.
     */
    fun initialize(startObserving: Boolean ?= false) {
        loadCertificates()
        webView.webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // The Handler is bound to the looper of the thread delivering onPageFinished. An
                // earlier one is kept, so startObserver can still remove the poll queued on it.
                if (handler == null)
                    handler = Handler()
                // Only a fully loaded page is asked which client it runs, and it answers through
                // getIsVersion2.
                if (webView.progress == 100) {
                    handler?.post {
                        webView.loadUrl("javascript:MessageClient.getIsVersion2(E != null && E.CordovaClient != null)")
                    }
                }
                super.onPageFinished(view, url)
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                // Marks the page as running inside the WebView and advertises nativeSIPCall,
                // creating the Supports object first if the page has none.
                view?.loadUrl("javascript:window.isWebview = true;")
                view?.loadUrl("javascript:if (window.Supports == null) window.Supports = {};")
                view?.loadUrl("javascript:window.Supports['nativeSIPCall'] = true;")

                super.onPageCommitVisible(view, url)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                // Once a resource whose URL contains client.js loads, a no-op applicationCache is
                // defined if the page lacks one, so calls to its addEventListener still find a
                // method.
                if (url != null && url.indexOf("client.js") != -1) {
                    webView.loadUrl("""javascript:
                        if (window.applicationCache == null) {
                            console.log('create application cache dummy');
                            window.applicationCache = {
                                addEventListener: function() {}
                            };
                        }""")
                }
                super.onLoadResource(view, url)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                trace.debug("WebView", "received http error")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                trace.debug("WebView", "received error")
                super.onReceivedError(view, request, error)
            }

            // Only proceed if the server certificate matches one of the bundled certificates field by field.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                if (error == null) {
                    handler?.cancel()
                    return
                }
                val receivedState = SslCertificate.saveState(error.certificate)
                for (certificateTemp in certificates) {
                    // The string form is only a first filter; the saved-state bundles are then
                    // compared key by key. Byte arrays are compared by content, because equality
                    // on arrays compares references. Only keys present in the bundled
                    // certificate's state are checked.
                    if (TextUtils.equals(error.certificate.toString(), certificateTemp.toString())) {
                        val bundledState = SslCertificate.saveState(certificateTemp)
                        var isEqual = true
                        for (key in bundledState.keySet()) {
                            val receivedValue = receivedState.get(key)
                            val bundledValue = bundledState.get(key)
                            if (receivedValue is ByteArray && bundledValue is ByteArray) {
                                if (!Arrays.equals(receivedValue, bundledValue)) {
                                    isEqual = false
                                    break
                                }
                            } else if (receivedValue != bundledValue) {
                                isEqual = false
                                break
                            }
                        }
                        if (isEqual) {
                            handler?.proceed()
                            return
                        }
                    }
                }

                handler?.cancel()
                trace.error("SSL", "SSL Error ${error.primaryError}")
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                // Any visited URL containing /login is reported through the login redirect
                // callback.
                if (url?.indexOf("/login") != -1) {
                    loginRedirectHandler.invoke()
                }

                super.doUpdateVisitedHistory(view, url, isReload)
            }
        }

        if (startObserving == true) startObserver()
    }

    /**
     * Reads one X.509 certificate from the raw resource. Anything else is logged and not added.
     */
    private fun loadCertificates() {
        try {
            val cf = CertificateFactory.getInstance("X.509")
            val caInput = BufferedInputStream(
                webView.resources.openRawResource(
                    R.raw.evon_smart_home))

            try
            {
                val certTemp = cf.generateCertificate(caInput)
                if (certTemp is X509Certificate) {
                    certificates.add(SslCertificate(certTemp))
                }
                else {
                    trace.error("SSL", "Wrong certificate format.")
                }
            }
            catch (e: CertificateException) {
                trace.error("SSL", "Unable to load ssl certificates. ${e.message}")
            }

        } catch (e: CertificateException) {
            trace.error("SSL", "Unable to load ssl certificates. ${e.message}")
        }
    }

    // Polls the page every second for pending requests until stopObserver is called.
    fun startObserver() {
        ended = false
        // The script fetches pending requests from the current message server and passes them to
        // nativeCall as a JSON string. messageServer is fixed into the script at this point.
        val jsCodeToCheckCall = "javascript:window.requestList = JSON.stringify(" + messageServer + ".getRequests()); MessageClient.nativeCall(window.requestList)"
        // Any earlier poll is removed first, so repeated calls (one per page load, for example)
        // never run two loops.
        if (request != null && handler != null)
            handler?.removeCallbacks(request)

        request = object : Runnable {
            override fun run() {
                if (!ended) {
                    webView.loadUrl(jsCodeToCheckCall)
                    // Posts itself again after 1000 ms while ended stays false.
                    handler!!.postDelayed(this, 1000)
                }
            }
        }
        if (handler == null)
            handler = Handler()
        handler?.post(request!!)
    }

    /**
     * Stops the poll, then asks the page to close its socket when the page reports that it needs
     * this on lock.
     */
    fun stopObserver() {
        ended = true
        if (handler != null && request != null)
            handler?.removeCallbacks(request)
        webView.loadUrl("javascript:if (E.eCOM.Socket.NeedsAndroidDisconnectOnLock) { E.eCOM.Socket._Socket.close(); }")
    }

    fun callRTMethod(methodName: String, arguments: Array<Any?>) {
        // Builds a JavaScript array literal. For example, "Switch" with arguments ("lamp", true,
        // 3) gives ["Switch","lamp",true,3], and null becomes "null" in quotes. Strings are quoted
        // as JSON, so quotes and backslashes in them stay part of the string.
        var arg = "[" + JSONObject.quote(methodName)
        for (s: Any ?in arguments) {
            // Int is inserted bare, while other types such as Long or Double reach the last branch
            // and are quoted, so 2.5 becomes "2.5".
            arg += when (s) {
                is String -> "," + JSONObject.quote(s)
                is Boolean -> {
                    if (s == true) ",true" else ",false"
                }

                is Int -> ",$s"
                else -> "," + JSONObject.quote("$s")
            }
        }
        arg += "]"
        // The array is applied as the argument list, so the method name becomes the first argument
        // of the client's CallMethod.
        callMethod("CallMethod", arg)
    }

    fun callMethod(methodName: String, arguments: String) {
        val method = "$messageServer._client"

        // arguments must already be JavaScript array text, because apply spreads it into the call
        // with the client as this.
        val js = "javascript:$method['$methodName'].apply($method,$arguments);"
        if (handler == null)
            handler = Handler()

        // Posting keeps loadUrl on the handler's thread, whichever thread calls this method.
        handler?.post {
            webView.loadUrl(js)
        }
    }

    fun sendResponse(response: WebCallResponse) {
        // response.response is inserted as raw text, so it must already be a valid JavaScript
        // value. sequenceId pairs the reply with the request parsed in nativeCall.
        val js =
            "javascript:$messageServer.receiveAnswer({\"sequenceId\":${response.sequenceId},\"response\":${response.response}});"

        if (handler == null)
            handler = Handler()

        handler?.post {
            webView.loadUrl(js)
        }
    }
}
