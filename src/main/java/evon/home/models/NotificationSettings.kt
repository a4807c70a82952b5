/*
 * Holds a single mutable sender id string in a process-wide object.
 */
package evon.home.models

object NotificationSettings {
    var senderId = "YOUR_SENDER_ID"
}
