/*
 * Holds immutable SIP credentials together with the server and its integer port.
 */
package evon.home.models

class SipAccount(val username: String, val authName: String, val password: String, val userdomain: String, val server: String, val port: Int) {

}
