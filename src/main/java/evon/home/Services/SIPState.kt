/*
 * Enumerates the phases a SIP session can report, including an error state.
 */
package evon.home.Services

enum class SIPState {
    INITIALIZING,
    INITIALIZED,
    CALLING,
    CONNECTED,
    ENDED,
    ERROR
}
