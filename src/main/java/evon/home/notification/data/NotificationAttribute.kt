/*
 * Kotlinx-serializable name/value pair under keys Name and Value; value is nullable, defaulting to
 * empty.
 */
package evon.home.notification.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class NotificationAttribute(@SerialName("Name") val name: String, @SerialName("Value") val value: String? = "")
