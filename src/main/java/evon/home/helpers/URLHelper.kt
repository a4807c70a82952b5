/*
 * Builds the URLs for reaching a server either directly or through one of two relay bases. In each
 * helper a relay choice comes first. Next, an address that already carries a scheme is kept as it
 * is, though the online-status helper skips this check. Otherwise the https flag picks the scheme.
 */
package evon.home.helpers

const val RELAY_URL = "https://relay.example"

const val RELAY_URL_OLD = "https://relay-legacy.example"

fun getValidURL(address: String, https: Boolean) : String {
    val validURL: String
    when {
        address.startsWith("https://") -> validURL = address
        address.startsWith("http://") -> validURL = address
        https -> validURL = "https://$address"
        else -> validURL = "http://$address"

    }
    return validURL
}

/**
 * With isRelay false, an address without a scheme and https false, the result is the http prefix,
 * the address and /login; with isRelay true the address is not used at all.
 */
fun getLoginAddress(address: String, isRelay: Boolean, https: Boolean = false, oldRelay: Boolean = false) : String {
    val loginPage: String
    when {
        isRelay -> if (oldRelay) loginPage = "$RELAY_URL_OLD/login" else loginPage = "$RELAY_URL/login"
        address.startsWith("https://") -> loginPage = "$address/login"
        address.startsWith("http://") -> loginPage = "$address/login"
        https -> loginPage = "https://$address/login"
        else -> loginPage = "http://$address/login"
    }
    return loginPage
}

fun getOnlineStatusURL(address: String, isRelay: Boolean, https: Boolean, oldRelay: Boolean = false) : String {
    val validURL: String
    when {
        // The relay form puts the address both in the path and in a serverid parameter.
        isRelay -> if (oldRelay) validURL = "$RELAY_URL_OLD/onlinestatus/$address/&serverid=$address" else validURL = "$RELAY_URL/onlinestatus/$address/&serverid=$address"
        https -> validURL = "https://$address/onlinestatus/"
        else -> validURL = "http://$address/onlinestatus/"
    }
    return validURL
}

fun isRelay(address: String): Boolean {
    // Whole-string match: exactly six digits, so 123456 counts as a relay code while 1234567 and
    // 12345a do not.
    return """[0-9]{6}""".toRegex().matches(address)
}
