package evon.home.notification.data

import kotlinx.serialization.Serializable

/**
 * A missing Value is decoded as "", but an explicit null stays null.
 */
@Serializable
class NotificationAttribute(val Name: String, val Value: String? = "")
