/*
 * Adds credentials, a relay flag, an optional serial and mutable online/restored flags to
 * NSDModel.
 */
package evon.home.models

class EngineModel(name: String, address: String, val user: String, val password: String, val isRelay: Boolean, val serial: String?) : NSDModel(name, address) {
    var isOnline: Boolean = false
    var isRestored: Boolean = false
}
