/*
 * Bundles a method name, string arguments, sequence id and timestamp as immutable properties.
 */
package evon.home.models

import java.util.ArrayList

class WebCallRequest(val Timestamp: Int, val Args: ArrayList<String>, val SequenceId: Int, val MethodName: String) {

}
