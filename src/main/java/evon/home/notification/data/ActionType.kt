/*
 * Gives each notification action kind an integer code: REST is 0, NATIVE 1.
 */
package evon.home.notification.data

enum class ActionType(val type: Int) {
    REST(0),
    NATIVE(1)
}
