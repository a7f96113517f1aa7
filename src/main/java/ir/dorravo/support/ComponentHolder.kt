package ir.dorravo.support

import ir.dorravo.di.ErrorReporterImpl

/**
 * Holds the SDK's component once the start has created it; null before that.
 */
internal object ComponentHolder {
    /**
     * Must be set before fetchConfig runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appId: String
    var component: ErrorReporterImpl? = null

    /**
     * Throws rather than returning null, for code that may only run after the start.
     */
    val metrixComponent: ErrorReporterImpl
        get() = component ?: throw IllegalStateException("Metrix is not initialized")
}
