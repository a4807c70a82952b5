/*
 * Button model for kotlinx.serialization; only the Text and Action keys are required.
 */
package evon.home.Services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationButton(
    @SerialName("Text") val text: String,
    val Icon: String? = null,
    @SerialName("Action") val action: String,
    @SerialName("ActionType") val actionType: Int? = null,
    @SerialName("Parameters") val parameters: Array<NotificationButtonParameter>? = null
)
