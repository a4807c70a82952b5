package evon.home.helpers

/**
 * Log tag for messages from this file; private to the file.
 */
private const val TAG = "APIService"
