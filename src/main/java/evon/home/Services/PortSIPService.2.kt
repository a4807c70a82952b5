package evon.home.Services

/**
 * Notification channel ID; any other string names a different channel.
 */
const val NOTIFICATION_CHANEL_SIP = "sip"
