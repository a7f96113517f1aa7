/*
 * Adapts a Kotlin function to a Runnable for executor and thread APIs.
 */
package ir.dorravo.support

internal class FunctionRunnable(private val function: () -> Unit) : Runnable {
    override fun run() = function()
}
