/*
 * Each level call puts the given tag after the fixed prefix and appends every data pair to the
 * message on its own indented line; the two-argument error and fatal use the bare prefix as their
 * tag.
 */
package ir.dorravo.storage.log

import android.util.Log

/**
 * The SDK's log: writes to Android's log under "Metrix" tags, with the data pairs in the message.
 */
object Logs {
    fun info(tag: String, message: String, vararg data: Pair<String, Any?>) {
        Log.i(tag(tag), format(message, data))
    }

    fun debug(tag: String, message: String, vararg data: Pair<String, Any?>) {
        Log.d(tag(tag), format(message, data))
    }

    fun warn(tag: String, message: String, vararg data: Pair<String, Any?>) {
        Log.w(tag(tag), format(message, data))
    }

    fun error(tag: String, message: String, vararg data: Pair<String, Any?>) {
        Log.e(tag(tag), format(message, data))
    }

    fun error(tag: String, message: String, throwable: Throwable, vararg data: Pair<String, Any?>) {
        Log.e(tag(tag), format(message, data), throwable)
    }

    /**
     * The first argument is the message here, not a tag.
     */
    fun error(tagOrMessage: String, t: Throwable) {
        Log.e("Metrix", tagOrMessage, t)
    }

    fun fatal(message: String, t: Throwable) {
        Log.e("Metrix", "FATAL: $message", t)
    }

    private fun tag(tag: String) = "Metrix$tag"

    /**
     * For example, message "sent" with data ("id" to 5) becomes "sent", a newline, four spaces and
     * "id: 5"; with no data the message is unchanged.
     */
    private fun format(message: String, data: Array<out Pair<String, Any?>>) =
        message + data.joinToString("") { "\n    ${it.first}: ${it.second}" }
}
