/*
 * Wraps a throwable as the cause of an exception of this type.
 */
package ir.dorravo.utils

class MetrixUnhandledException(cause: Throwable) : Exception(cause)
