/*
 * Holds a notification's custom payload for kotlinx serialization, where every property has a
 * default, so input missing any key still decodes.
 */
package evon.home.notification.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys match the property names as written, except extendedInfo and attributes, which SerialName
 * maps to capitalized keys.
 */
@Serializable
data class NotificationCustomData(
    val InstanceName: String = "",
    val PanelName: String = "",
    val NotificationId: String = "",
    @SerialName("ExtendedInfo") val extendedInfo: NotificationExtendedInfo? = null,
    val Serial: String = "",
    @SerialName("Attributes") val attributes: Array<NotificationAttribute>? = null,
    val Category: String? = ""
) {

}
