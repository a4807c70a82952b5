package evon.home.notification.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode; equals compares the Parameters array by reference.
 */
@Serializable
data class NotificationButton(
    val Text: String = "",
    val Icon: String? = null,
    val Action: String = "",
    val ActionType: Int? = null,
    val Parameters: Array<NotificationButtonParameter>? = null,
)
