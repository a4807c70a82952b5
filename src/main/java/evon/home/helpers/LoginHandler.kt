/*
 * Logs a user in to a server address over a direct or a relay route. The user name and a password
 * value go as headers, and the token, cookie expiry, language, serial and engine name are read
 * from the reply. login copies its inputs into fields, then checkHTTPSEnabled (direct only) and
 * getToken run asynchronously and hand their result to onLoginSucceeded. That method shows a toast
 * and forwards the result to resultHandler. On success it can replace a stored engine through
 * PasswordManager and write an auto-login reference to the evon_settings preferences, which
 * getAutoLogin later matches back to a stored engine.
 */
package evon.home.helpers

import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import com.github.kittinunf.fuel.core.Method
import evon.home.R
import evon.home.models.EngineModel
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL

/**
 * connectionTimeout is in milliseconds and is used for both the connect and the read timeout of
 * each request; storeEngineOnSuccess makes a successful login save the engine through
 * PasswordManager.
 */
class LoginHandler(
    private val context: Context,
    private val resultHandler: OnLoginSucceeded?,
    private val connectionTimeout: Int = 30000,
    private val storeEngineOnSuccess : Boolean = false
) {

    private val passwordManager : PasswordManager = PasswordManager(context)
    private var tokenTask : AsyncTask<String, Unit, Unit>? = null

    /**
     * Set by cancel and cleared at the start of each login; while it is true, onLoginSucceeded
     * drops any result that arrives.
     */
    private var loginCanceled : Boolean = false

    /**
     * Inputs of the current login, kept for the asynchronous callbacks; getToken, getTokenInternal
     * and onLoginSucceeded read them with !!, so login must run before any of them.
     */
    private var addr : String? = null
    private var usr : String? = null
    private var pwd : String? = null

    private var restored = false

    /**
     * Address and user of the entry being replaced; that entry is removed after a successful login
     * only when both are non-null.
     */
    private var oldAddr : String? = null
    private var oldUsr : String? = null

    private var saveAutoLogin = true

    fun login(address: String, user: String, password: String, isRestored: Boolean?, isAutoLogin: Boolean?) {
        login(address, user, password, isRestored, null, null, isAutoLogin)
    }

    fun login(
        address: String, user: String,
        password: String, isRestored: Boolean?,
        oldAddress : String?, oldUser : String?,
        isAutoLogin: Boolean?
    ) {
        this.oldAddr = oldAddress
        this.oldUsr = oldUser
        this.addr = address
        this.usr = user
        this.pwd = password
        this.restored = isRestored == true
        // True only when isAutoLogin is exactly false; both null and true leave the auto-login
        // preferences untouched.
        this.saveAutoLogin = isAutoLogin == false
        loginCanceled = false


        // Relay logins skip the HTTPS probe and always use plain addresses.
        val relay = isRelay(address)
        if (!relay)
        {
            // check HTTPS
            checkHTTPSEnabled(address) { useHTTPS ->
                getToken(useHTTPS, relay) {
                        e, token, cookieExpires, engineName, language, serial, returnUrl ->
                    onLoginSucceeded(e, token, cookieExpires, engineName, language, serial, useHTTPS, returnUrl)
                }
            }
        }
        else{
            // without https
            getToken(false, relay) {
                    e, token, cookieExpires, engineName, language, serial, returnUrl ->
                onLoginSucceeded(e, token, cookieExpires, engineName, language, serial, false, returnUrl)
            }
        }
    }


    /**
     * Sends one request, or two for a relay, and merges their answers so that the callback runs at
     * most once.
     */
    private fun getToken(https: Boolean, isRelay: Boolean, callback : (Exception?, String?, String?, String?, String?, String?, String?) -> Unit){

        // get hashed password

        val pwd = if(restored){
            // A restored login already holds the value to send, so it is used as is; otherwise the
            // user and password go through getPasswordHash.
            this.pwd!!
        }else{
            getPasswordHash(this.usr!!, this.pwd!!)
        }

        var gotToken = false

        var responseCount = 0
        // Counts how many answers must arrive before an error may be reported: one for a direct
        // login, two for a relay.
        val responseMax = if (isRelay) 2 else 1
        val onResponse: (Exception?, String?, String?, String?, String?, String?, String?) -> Unit =
            { e, token, cookieExpires, engineName, language, serial, url ->

                // callback an error only when no more responses are expected and none succeeded
                responseCount += 1
                if (e != null){
                    // Relay example: if the first answer is a 401, responseCount is 1 of 2 and
                    // nothing is reported; if the second is then a 200, that success is delivered.
                    // If both fail, only the second error reaches the callback, and its url is
                    // null.
                    if (responseCount == responseMax && !gotToken){
                        callback(e, token, cookieExpires, engineName, language, serial, null)
                    }
                }
                else
                {
                    // callback, if e == null and not already received a token
                    if (!gotToken)
                    {
                        gotToken = true
                        callback(e, token, cookieExpires, engineName, language, serial, url)
                    }
                }
                Unit
            }

        // make both requests. If one succeeds, the handling of the other request will still happen async
        getTokenInternal(getLoginAddress(this.addr!!, isRelay, https), pwd, isRelay, onResponse)
        // The second relay request differs only by the extra true argument to getLoginAddress;
        // whichever answer succeeds first wins.
        if (isRelay)
        {
            getTokenInternal(getLoginAddress(this.addr!!, isRelay, https, true), pwd, isRelay, onResponse)
        }
    }

    private fun getTokenInternal(url: String, hash: String, isRelay : Boolean, callback : (Exception?, String?, String?, String?, String?, String?, String?) -> Unit){

        val manager = getHTTPManager()
        val request = manager.request(Method.POST, url)
            .header("Content-Type", "application/json;charset=UTF-8")
            .header("Accept",       "application/json")
            .header("x-elocs-username", this.usr!!)
            .header("x-elocs-password", hash)
            .timeout(connectionTimeout)
            .timeoutRead(connectionTimeout)
        // Only relay requests carry the address as a relay id header.
        if (isRelay){
            request.header("x-elocs-relayid",   this.addr!!)
        }

        val returnUrl = URL(url)

        val returnUrlString = returnUrl.protocol + "://" + returnUrl.host

        request.responseString { _, response, result ->
            when (response.statusCode) {
                200 -> {              // get cookie for expire date
                    val cookie = response.header("Set-Cookie").firstOrNull()
                    // From "a=b; Expires=X; Path=/" this yields "X"; a missing Set-Cookie header
                    // or a missing Expires part gives null.
                    val expiresStr = cookie?.split(";")?.firstOrNull { it.contains("Expires=") }?. let {
                            expString ->
                        expString.replace("Expires=","").trim()
                    }
                    // get other header data
                    val token = response.header("x-elocs-token").firstOrNull()
                    var language = response.header("x-elocs-language").firstOrNull()
                    // An empty language header falls back to "de"; a missing header stays null.
                    if (language == ""){
                        language = "de"
                    }
                    val serial = response.header("x-elocs-serial").firstOrNull()
                    // get result
                    val (engineName, _) = result

                    callback(null, token, expiresStr, engineName, language, serial, returnUrlString)
                }
                401 -> {
                    // loginError maps IllegalAccessException to the wrong-credentials message.
                    callback(IllegalAccessException("Wrong user credentials!"), null, null, null, null, null, returnUrlString)
                }
                else -> {
                    callback(Exception("Unable to login! Server responded with code ${response.statusCode}!"), null, null, null, null, null, returnUrlString)
                }
            }
            Unit
        }
    }

    fun cancel() {
        tokenTask?.cancel(true)
        // Any result that arrives after this point is ignored by onLoginSucceeded.
        this.loginCanceled = true
    }

    internal fun onLoginSucceeded(err : Exception?,
                  token : String?,
                  cookieExpires: String?,
                  engineName : String?,
                  language : String?,
                  serial : String?,
                  useHTTPS: Boolean?,
                  returnUrl: String?) {
        if (loginCanceled)
            return

        // Errors are shown as a toast and still forwarded to resultHandler with whatever values
        // came along.
        if (err != null){
            loginError(err)
            this.resultHandler?.onLoginSucceeded(err, token, cookieExpires, engineName, language, serial, useHTTPS, returnUrl)
        }
        else{
            // remove old entry from list
            if (this.oldAddr != null && this.oldUsr != null) {
                this.passwordManager.RemoveEngine(this.oldAddr!!, this.oldUsr!!)
            }

            // The relay flag is worked out again from the address so that it is stored with the
            // engine.
            val isRelay = isRelay(this.addr!!)

            // store credentials
            var engine : EngineModel? = null
            // The engine is built only when something will store it; engineName, addr, usr and pwd
            // must be non-null here. It stores this.pwd, the value given to login, not the hashed
            // form.
            if (this.storeEngineOnSuccess || this.saveAutoLogin){
                engine = EngineModel(engineName!!, this.addr!!, this.usr!!, this.pwd!!, isRelay, serial)
                engine.isRestored = this.restored
            }


            if (this.storeEngineOnSuccess) {
                this.passwordManager.StoreEngine(engine!!)
            }

            this.resultHandler?.onLoginSucceeded(err, token, cookieExpires, engineName, language, serial, useHTTPS, returnUrl)

            // The success toast is shown after resultHandler has been notified.
            Toast.makeText(context, R.string.login_success, Toast.LENGTH_SHORT).show()

            if (saveAutoLogin){
                // engine is always non-null here, because saveAutoLogin also controls whether it
                // was built above.
                saveAutoLogin(engine!!)
            }
        }
    }

    private fun loginError(e : Exception){
        // Network failures (connect, no route, timeout) share one message;
        // IllegalArgumentException and IllegalAccessException show the credentials message.
        when (e) {
            is IllegalArgumentException, is IllegalAccessException -> {
                Toast.makeText(context, R.string.login_error_credentials, Toast.LENGTH_SHORT).show()
            }
            is ConnectException -> {
                Toast.makeText(context, R.string.login_error_connection, Toast.LENGTH_SHORT).show()
            }
            is NoRouteToHostException -> {
                Toast.makeText(context, R.string.login_error_connection, Toast.LENGTH_SHORT).show()
            }
            is SocketTimeoutException -> {
                Toast.makeText(context, R.string.login_error_connection, Toast.LENGTH_SHORT).show()
            }
            else -> {
                Toast.makeText(context, R.string.login_error_unknown, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun saveAutoLogin(engine: EngineModel){
        // The engine is referenced by address and user only; the password stays with
        // PasswordManager. commit writes synchronously.
        val sharedPreferences = context.getSharedPreferences("evon_settings", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // set boolean
        editor.putBoolean("auto_login", true)
        // set engine ref
        editor.putString("auto_login_address", engine.address)
        editor.putString("auto_login_user", engine.user)
        // commit
        editor.commit()
    }

    fun removeAutoLogin(){
        // Clears all three keys that saveAutoLogin writes.
        val sharedPreferences = context.getSharedPreferences("evon_settings", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // remove all values
        editor.remove("auto_login")
        editor.remove("auto_login_address")
        editor.remove("auto_login_user")
        // commit
        editor.commit()
    }


    companion object{
        fun getAutoLogin(context: Context) : EngineModel? {
            val sharedPreferences = context.getSharedPreferences("evon_settings", Context.MODE_PRIVATE)
            // Returns null unless the auto_login key is present and true.
            if (sharedPreferences.contains("auto_login")){
                // auto-login is stored
                val enabled = sharedPreferences.getBoolean("auto_login", false)
                if (enabled) {
                    val address = sharedPreferences.getString("auto_login_address", "")
                    val user = sharedPreferences.getString("auto_login_user", "")
                    // get engine ref
                    return PasswordManager(context).GetEngines().find {
                        it.address == address && it.user == user
                    }
                }
                else{
                    return null
                }
            }
            else{
                // no auto-login stored
                return null
            }

        }
    }
}
