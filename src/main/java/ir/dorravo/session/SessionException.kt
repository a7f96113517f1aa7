package ir.dorravo.session

/**
 * A session flow error carrying log data.
 */
class SessionException(message: String, vararg val data: Pair<String, Any?>) : Exception(message)
