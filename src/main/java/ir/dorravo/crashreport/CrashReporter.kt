package ir.dorravo.crashreport

import android.content.Context
import io.sentry.SentryClient
import io.sentry.SentryClientFactory
import io.sentry.android.AndroidSentryClientFactory
import io.sentry.event.EventBuilder
import ir.dorravo.sentry.SentryEventHelper
import ir.dorravo.support.MetrixConfig
import javax.inject.Inject

/**
 * Reports errors that occur inside the SDK to Sentry.
 */
class CrashReporter @Inject constructor(
    val context: Context,
    val metrixConfig: MetrixConfig
) {

    /**
     * Built on first use only, so the DSN, and with it the sentry key from the config, is read at
     * the first reported error, not at construction.
     */
    val sentryClient: SentryClient by lazy {
        SentryClientFactory.sentryClient(
            "https://" + metrixConfig.config().sentryKey + "@sdk-sentry.example/6?stacktrace.app.packages=ir.dorravo&uncaught.handler.enabled=false"
            , AndroidSentryClientFactory(context)
        )
    }

    @Synchronized
    fun reportError(t: Throwable, message: String?) {
        // The helper serves this report alone: it is removed once the event is sent, so no later
        // event is built with it.
        val helper = SentryEventHelper(context.packageName, t)
        sentryClient.addBuilderHelper(helper)
        sentryClient.sendEvent(EventBuilder().withExtra("customMessage", message ?: ""))
        sentryClient.removeBuilderHelper(helper)
    }

}
