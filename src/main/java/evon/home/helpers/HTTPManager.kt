package evon.home.helpers

import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import java.security.MessageDigest

/**
 * The one Fuel manager that every request to an engine or relay goes through.
 */
@JvmField
val HTTPManager: FuelManager = FuelManager()

fun getHTTPManager(): FuelManager = HTTPManager

/**
 * The password as the engine expects it: SHA-512 of user and password, in lowercase hex.
 */
fun getPasswordHash(user: String, password: String): String =
    MessageDigest.getInstance("SHA-512").digest((user + password).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Calls back with true when the engine answers over HTTPS, false when it cannot be reached that way.
 */
fun checkHTTPSEnabled(address: String, callback: (Boolean) -> Unit) {
    HTTPManager.request(Method.GET, getOnlineStatusURL(address, false, true))
        .timeout(3000).timeoutRead(3000).allowRedirects(false)
        .response { _, response, _ -> callback(response.statusCode > 0) }
}
