package evon.home.helpers

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON lacking any of these capitalised keys still deserialize.
 */
@Serializable
data class APIInstanceDescription(val ID: String = "", val ClassName: String = "",
                                  val Name: String = "", val Group: String = "",
                                  val IsStatic:Boolean = false)
