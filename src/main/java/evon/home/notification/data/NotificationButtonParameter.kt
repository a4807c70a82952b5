/*
 * Holds one Type and Value string pair for a notification button.
 */
package evon.home.notification.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationButtonParameter(
    val Type: String = "",
    val Value: String = "",
)
