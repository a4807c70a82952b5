package evon.home.notification.data

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so JSON lacking either key still deserializes.
 */
@Serializable
data class NotificationExtendedInfo(
    val Buttons: Array<NotificationButton>? = null,
    val Image: String? = null
)
