package evon.home

/**
 * These are the extra keys for the intent that starts WebViewActivity.
 */
const val WEBVIEW_ADDRESS_KEY = "address"
const val WEBVIEW_USER_KEY = "user"
const val WEBVIEW_PASSWORD_KEY = "password"
const val WEBVIEW_IS_AUTO_LOGIN_KEY = "isAutoLogin"
const val WEBVIEW_RESTORED_KEY = "isRestored"
const val WEBVIEW_STORE_ENGINE_ON_SUCCESS_KEY = "storeEngineOnSuccess"
const val WEBVIEW_OLD_USER_KEY = "oldUser"
const val WEBVIEW_OLD_ADDRESS_KEY = "oldAddress"
