/*
 * Wraps an engine's HTTP API. initialize picks the login address or addresses, hashes the password
 * unless the engine was restored, and logs in. A successful login stores the base URL and token
 * that every later request, callMethod, get and getInstances call builds on, so these calls rely
 * on initialize having reported success first. Results arrive only through callbacks run from the
 * HTTP library's response handler.
 */
package evon.home.helpers

import android.content.Context
import evon.home.models.EngineModel
import com.github.kittinunf.fuel.core.Method
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLEncoder

private const val TAG = "APIService"

/**
 * Lenient decoder, so fields the server sends beyond those in APIResponse and
 * APIInstanceDescription don't fail parsing.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Talks to one engine's REST API, directly or through the relay. [initialize] logs in as
 * LoginHandler does and keeps the session token for the calls that follow.
 */
class EvonAPIService(private val address: String?, private val user: String?, private val password: String?,
                     private val isRestored: Boolean = false, private val timeout: Int = 10000) {
    /**
     * Both are set only by a successful login; baseUrl is the login URL without its trailing
     * /login.
     */
    private var baseUrl: String? = null
    private var token: String? = null

    /**
     * Uses the saved engine with this serial; without one, [initialize] reports an error.
     */
    constructor(serial: String, context: Context, timeout: Int = 10000) :
            this(PasswordManager(context).GetEngines().firstOrNull { it.serial == serial }, timeout)

    private constructor(engine: EngineModel?, timeout: Int) :
            this(engine?.address, engine?.user, engine?.password, engine?.isRestored == true, timeout)

    fun initialize(callback: (Exception?) -> Unit) {
        if (address == null || user == null || password == null) {
            callback(IllegalStateException("No saved engine for this serial"))
            return
        }
        // A restored engine's stored password is sent unchanged; otherwise it is hashed together
        // with the user name first.
        val hash = if (isRestored) password else getPasswordHash(user, password)
        if (isRelay(address)) {
            // Relay engines get two candidate addresses, the current relay and the old one, tried
            // in that order; direct engines first learn whether HTTPS is enabled and then try one
            // address.
            login(listOf(getLoginAddress(address, true), getLoginAddress(address, true, oldRelay = true)), hash, callback)
        } else {
            checkHTTPSEnabled(address) { useHTTPS -> login(listOf(getLoginAddress(address, false, useHTTPS)), hash, callback) }
        }
    }

    /**
     * Tries each login address in turn; the first that answers 200 becomes the session's base.
     */
    private fun login(loginUrls: List<String>, hash: String, callback: (Exception?) -> Unit) {
        // loginUrls must not be empty; each retry drops the head, so the list shrinks by one per
        // attempt until a 200 or the last address.
        val request = getHTTPManager().request(Method.POST, loginUrls[0])
            .header("x-elocs-username", user!!)
            .header("x-elocs-password", hash)
            .timeout(timeout).timeoutRead(timeout)
        if (isRelay(address!!)) request.header("x-elocs-relayid", address)
        request.response { _, response, _ ->
            when {
                response.statusCode == 200 -> {
                    token = response.header("x-elocs-token").firstOrNull()
                    baseUrl = loginUrls[0].removeSuffix("/login")
                    callback(null)
                }
                // Any non-200 answer moves on while addresses remain, so a 401 only counts as
                // wrong credentials on the last address. For example, on a relay, a 404 from the
                // first address and a 401 from the second gives IllegalAccessException.
                loginUrls.size > 1 -> login(loginUrls.drop(1), hash, callback)
                response.statusCode == 401 -> callback(IllegalAccessException("Wrong user credentials!"))
                else -> {
                    trace.error(TAG, "Login failed with code ${response.statusCode}")
                    callback(Exception("Unable to login! Server responded with code ${response.statusCode}!"))
                }
            }
        }
    }

    private fun request(method: Method, path: String, isApiCall: Boolean, callback: (Exception?, ByteArray?) -> Unit, params: Array<String>? = null) {
        // With isApiCall true, path "/instances/X/Y" becomes "$baseUrl/api/instances/X/Y"; the
        // leading slash is dropped so the URL has no double slash.
        val url = "$baseUrl/" + (if (isApiCall) "api/" else "") + path.removePrefix("/")
        val request = getHTTPManager().request(method, url)
            .header("Cookie", "token=$token")
            .timeout(timeout).timeoutRead(timeout)
        if (isRelay(address ?: "")) request.header("x-elocs-relayid", address!!)
        // POST arguments go as a JSON array of strings, so params ["1", "on"] sends ["1","on"] and
        // null params sends [].
        if (method == Method.POST) request.header("Content-Type", "application/json").body(JsonArray(params.orEmpty().map { JsonPrimitive(it) }).toString())
        request.response { _, _, result -> result.fold({ callback(null, it) }, { callback(it, null) }) }
    }

    fun callMethod(instanceId: String, methodName: String, callback: (Exception?, APIResponse<JsonElement>?) -> Unit) =
        callMethod(instanceId, methodName, null, callback)

    /**
     * Calls [methodName] on the instance with [params] as its arguments; an unknown instance or
     * method is an error.
     */
    fun callMethod(instanceId: String, methodName: String, params: Array<String>?, callback: (Exception?, APIResponse<JsonElement>?) -> Unit) {
        request(Method.POST, "instances/$instanceId/$methodName", true, { error, bytes ->
            if (error != null) callback(error, null)
            else callback(null, json.decodeFromString<APIResponse<JsonElement>>(String(bytes!!, Charsets.UTF_8)))
        }, params)
    }

    /**
     * Reads an API path such as "instances/<id>/Image", or with [isApiCall] false a plain path such
     * as an image.
     */
    fun get(path: String, isApiCall: Boolean = true, callback: (Exception?, ByteArray?) -> Unit) {
        request(Method.GET, path, isApiCall, callback)
    }

    fun getInstances(className: String, callback: (Exception?, Array<APIInstanceDescription>?) -> Unit) {
        get("instances?classname=" + URLEncoder.encode(className, "UTF-8")) { error, bytes ->
            if (error != null) callback(error, null)
            else callback(null, json.decodeFromString<APIResponse<List<APIInstanceDescription>>>(String(bytes!!, Charsets.UTF_8)).data?.toTypedArray())
        }
    }
}
