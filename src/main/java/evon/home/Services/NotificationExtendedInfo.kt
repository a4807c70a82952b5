package evon.home.Services

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so missing keys decode as null.
 */
@Serializable
data class NotificationExtendedInfo(
    val Buttons: Array<NotificationButton>? = null,
    val Image: String? = null
)
