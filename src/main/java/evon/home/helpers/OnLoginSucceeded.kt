/*
 * Callback that receives a login result: an error, or the session and engine details.
 */
package evon.home.helpers

interface OnLoginSucceeded {
    fun onLoginSucceeded(error: Exception?, token: String?, cookieExpires: String?, engineName: String?, language: String?, serial: String?, https: Boolean?,  url: String?)
}
