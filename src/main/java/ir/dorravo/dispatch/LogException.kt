/*
 * Logs event errors under the Event tag, using the throwable's text when it has no message.
 */
package ir.dorravo.dispatch

import ir.dorravo.storage.log.Logs

internal fun logException(e: Throwable) = logException(e.message ?: e.toString(), e)

internal fun logException(message: String, e: Throwable) = Logs.error("Event", message, e)
