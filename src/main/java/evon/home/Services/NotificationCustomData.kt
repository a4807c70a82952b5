/*
 * Holds custom notification data parsed with kotlinx.serialization. A missing "ExtendedInfo" key
 * defaults to null, but the "Serial" key has no default, so it must be present even if null.
 */
package evon.home.Services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationCustomData(
    val InstanceName: String,
    val PanelName: String,
    val NotificationId: String,
    @SerialName("ExtendedInfo") val extendedInfo: NotificationExtendedInfo? = null,
    @SerialName("Serial") val serial: String?
)
