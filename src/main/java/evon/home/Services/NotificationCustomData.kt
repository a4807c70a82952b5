package evon.home.Services

import kotlinx.serialization.Serializable

/**
 * ExtendedInfo may be omitted; Serial has no default value.
 */
@Serializable
data class NotificationCustomData(
    val InstanceName: String,
    val PanelName: String,
    val NotificationId: String,
    val ExtendedInfo: NotificationExtendedInfo? = null,
    val Serial: String?
)
