package evon.home.helpers

/**
 * One shared TraceService, so every caller logs into the same list.
 */
val trace: TraceService = TraceService()
