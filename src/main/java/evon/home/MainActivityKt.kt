@file:JvmName("MainActivityKt")

package evon.home

/**
 * Key of the first-start flag in the "evon_settings" preferences.
 */
private const val FIRST_START_KEY: String = "first_start"

/**
 * Intent extra read by MainActivity. Absent means true, so auto-login is tried.
 */
const val MAIN_ACTIVITY_DO_AUTO_LOGIN_KEY: String = "doAutoLogin"
