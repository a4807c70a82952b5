/*
 * Serializable extra notification data: optional action buttons and an image path, both null when
 * absent.
 */
package evon.home.notification.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationExtendedInfo(
    @SerialName("Buttons") val buttons: Array<NotificationButton>? = null,
    @SerialName("Image") val image: String? = null
)
