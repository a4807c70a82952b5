/*
 * Pairs an integer sequence id with a response string, both immutable.
 */
package evon.home.models

class WebCallResponse(val sequenceId: Int, val response: String) {

}
