/*
 * Sends each message to the Android log at a matching priority and keeps a copy in an in-memory
 * list, so entries for one tag within a date range can later be returned as text joined by
 * newlines. Nothing in the class removes entries.
 */
package evon.home.helpers

import android.util.Log
import java.util.Date

class TraceService {

    private val logs: MutableList<LogEntry> = mutableListOf()

    fun error(tag: String, message: String) {
        Log.e(tag, message)
        this.logs.add(LogEntry(LogPrio.ERROR, tag, message))
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
        this.logs.add(LogEntry(LogPrio.WARN, tag, message))
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
        this.logs.add(LogEntry(LogPrio.INFO, tag, message))
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
        this.logs.add(LogEntry(LogPrio.DEBUG, tag, message))
    }

    private fun getLogsByTag(tag: String, from: Date, till: Date = Date()): List<LogEntry> {
        // Both bounds are inclusive; till defaults to the moment of the call.
        return this.logs.filter { x -> x.tag == tag && x.date >= from && x.date <= till }
    }

    fun getLogsByTagString(tag: String, from: Date, till: Date = Date()): String {
        return getLogsByTag(tag, from, till).joinToString("\n")
    }
}
