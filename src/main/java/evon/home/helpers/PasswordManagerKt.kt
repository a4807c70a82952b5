package evon.home.helpers

/**
 * SharedPreferences file names; renaming them leaves the stored data unreachable.
 */
const val ENGINES_KEY = "evon_engines"

const val SIP_KEY = "sip_account"
