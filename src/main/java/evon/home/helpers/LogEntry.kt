/*
 * One log line whose timestamp is fixed when the entry is created.
 */
package evon.home.helpers

import java.util.Date

class LogEntry(val prio: LogPrio, val tag: String, val message: String){
    val date = Date()

    override fun toString(): String{
        return "[${date}] - $prio: $tag - $message"
    }
}
