/*
 * Declares one contract: a Logout method with no arguments or result.
 */
package evon.home.models

interface IWebInterfaceHandler {
    fun Logout()
}
