/*
 * Holds a mutable top-level notification id, starting at 1, and a channel constant.
 */
package evon.home.notification

var notificationId = 1
const val NOTIFICATION_CHANNEL_GENERAL = "general"
