package evon.home.helpers

/**
 * One shared TraceService for the whole process.
 */
val Trace: TraceService = TraceService()
