/*
 * Required Type and Value string pair, listed in a button's Parameters array.
 */
package evon.home.Services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationButtonParameter(
    @SerialName("Type") val type: String,
    @SerialName("Value") val value: String
)
