/*
 * Pairs RECORD_AUDIO, its only entry, with the integer code 3.
 */
package evon.home.models

enum class PermissionCodes(val code: Int){
    RECORD_AUDIO(3)
}
