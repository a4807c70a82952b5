package evon.home.models

/**
 * An engine found on the network: its service name and its address.
 */
open class NSDModel(val name: String, val address: String)
