package evon.home.Services

import kotlinx.serialization.Serializable

/**
 * Both fields are required, and their capitalised names are the serialized keys.
 */
@Serializable
data class NotificationButtonParameter(
    val Type: String,
    val Value: String
)
