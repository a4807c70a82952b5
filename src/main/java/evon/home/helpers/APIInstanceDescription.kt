/*
 * Describes one instance entry decoded from JSON through kotlinx.serialization.
 */
package evon.home.helpers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The ClassName and Name keys map to lowercase properties, other keys match their property names,
 * and absent keys take the defaults.
 */
@Serializable
data class APIInstanceDescription(val ID: String = "", @SerialName("ClassName") val className: String = "",
                                  @SerialName("Name") val name: String = "", val Group: String = "",
                                  val IsStatic:Boolean = false)
