/*
 * Serializable holder for a notification's optional buttons and image.
 */
package evon.home.Services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so JSON without these keys still decodes.
 */
@Serializable
data class NotificationExtendedInfo(
    @SerialName("Buttons") val buttons: Array<NotificationButton>? = null,
    @SerialName("Image") val image: String? = null
)
