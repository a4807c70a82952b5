package evon.home.models

/**
 * Values are stored as given, with no check on the port range or empty strings.
 */
class SipAccount(val Username: String, val AuthName: String, val Password: String, val Userdomain: String, val Server: String, val Port: Int) {

}
