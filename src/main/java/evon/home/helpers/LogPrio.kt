/*
 * Log severity levels, ordered from most to least severe.
 */
package evon.home.helpers

enum class LogPrio {
    ERROR, WARN, INFO, DEBUG
}
