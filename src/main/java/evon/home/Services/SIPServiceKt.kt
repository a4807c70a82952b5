package evon.home.Services

/**
 * Shared by channel creation and the notification builder; changing it creates a new channel.
 */
const val NOTIFICATION_CHANNEL_SIP = "sip"
