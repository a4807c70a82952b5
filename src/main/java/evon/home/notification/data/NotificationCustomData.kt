package evon.home.notification.data

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys; defaults let absent keys decode.
 */
@Serializable
data class NotificationCustomData(
    val InstanceName: String = "",
    val PanelName: String = "",
    val NotificationId: String = "",
    val ExtendedInfo: NotificationExtendedInfo? = null,
    val Serial: String = "",
    val Attributes: Array<NotificationAttribute>? = null,
    val Category: String? = ""
) {

}
