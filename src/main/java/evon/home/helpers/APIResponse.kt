/*
 * Generic response envelope; absent keys default to status -1, empty text and null data.
 */
package evon.home.helpers

import kotlinx.serialization.Serializable

@Serializable
data class APIResponse<T>(val statusCode:Int = -1, val statusText:String = "", val data:T? = null)
