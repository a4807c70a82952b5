/*
 * Describes one notification button read by kotlinx.serialization; icon, action type and
 * parameters are optional.
 */
package evon.home.notification.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the empty or null defaults.
 */
@Serializable
data class NotificationButton(
    @SerialName("Text") val text: String = "",
    val Icon: String? = null,
    @SerialName("Action") val action: String = "",
    @SerialName("ActionType") val actionType: Int? = null,
    val Parameters: Array<NotificationButtonParameter>? = null,
)
