/*
 * Numeric codes for the two kinds of notification button action.
 */
package evon.home.Services

enum class ActionType (val type: Int){
    REST(0),
    NATIVE(1)
}
