package evon.home.Services

import kotlinx.serialization.Serializable

/**
 * Text and Action have no defaults, so decoding fails when either is missing.
 */
@Serializable
data class NotificationButton(
    val Text: String,
    val Icon: String? = null,
    val Action: String,
    val ActionType: Int? = null,
    val Parameters: Array<NotificationButtonParameter>? = null
)
