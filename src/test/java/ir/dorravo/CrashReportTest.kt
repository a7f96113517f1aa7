/*
 * Checks crash reporting through Sentry's client. listen registers a callback that records each
 * event and refuses its sending, so the tests see what would be reported without any network. An
 * error in an activity callback and an error on the cpu thread must each be reported once with app
 * tags and the event-store counts. Before the component exists, an error is only logged and
 * nothing reaches RxJava's global handler.
 */
package ir.dorravo

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.sentry.event.Event
import ir.dorravo.messaging.EventType
import ir.dorravo.sentry.SentryEventHelper
import ir.dorravo.support.ComponentHolder
import ir.dorravo.support.SchedulerProvider
import ir.dorravo.support.runOnCpu
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class CrashReportTest : SdkTest() {
    class BrokenActivity : Activity() {
        /**
         * Any read of the intent throws, so a callback that reads it during setup fails.
         */
        override fun getIntent(): Intent = throw IllegalStateException("no intent")
    }

    /** Events Sentry's client is given; it asks this before each send, on the reporting thread. */
    private val sent = CopyOnWriteArrayList<Event>()

    private fun listen() = ComponentHolder.metrixComponent.crashReporter().sentryClient
        .addShouldSendEventCallback { sent += it; false }

    /**
     * Queues a countdown on the single cpu thread and waits up to five seconds for it, so every
     * task queued before it has run.
     */
    private fun drainCpu() = assertTrue(CountDownLatch(1).also { l -> runOnCpu { l.countDown() } }.await(5, TimeUnit.SECONDS))

    @Test
    fun anErrorInAnActivityCallbackIsReportedNotThrown() {
        startSdk()
        listen()
        Robolectric.buildActivity(BrokenActivity::class.java).setup()
        // single() requires exactly one report for this failure.
        val e = sent.single()
        assertEquals("no intent" to "1.1.1", e.message to e.release)
        assertTrue(e.tags.keys.containsAll(listOf("app", "Brand", "Engine", "sessionNumber", "attributed")))
        assertTrue("EventStoreStatus" in e.extra)
    }

    @Test
    fun anErrorOnTheCpuThreadIsReportedOnceWithTheSdkState() {
        // The preset session number 3 is what the sessionNumber tag must show, and the server
        // being down keeps the events in the store.
        app.getSharedPreferences("metrix_preferences", Context.MODE_PRIVATE).edit().putInt("user_session_number", 3).commit()
        server.down = true
        startSdk()
        listen()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        Metrix.newEvent("kept")
        runOnCpu { throw IllegalStateException("boom") }
        drainCpu()
        val e = sent.single { it.message == "boom" }
        assertEquals(app.packageName to "3", e.tags["app"] to e.tags["sessionNumber"])
        val counts = mapOf(EventType.SESSION_START to 1, EventType.CUSTOM_EVENT to 1)
        // With sending failing, the store still holds one session start and one custom event.
        assertEquals(mapOf("Events Count" to counts), e.extra["EventStoreStatus"])
        assertTrue(ComponentHolder.metrixComponent.crashReporter().sentryClient.builderHelpers.none { it is SentryEventHelper })
    }

    @Test
    fun beforeTheStartAnErrorIsOnlyLogged() {
        val escaped = CopyOnWriteArrayList<Throwable>()
        RxJavaPlugins.setErrorHandler { escaped += it }
        try {
            // Clearing the component gives the state before the start.
            ComponentHolder.component = null
            SchedulerProvider.cpuScheduler.createWorker().schedule { throw IllegalStateException("early") }
            drainCpu()
            // The error is logged under the bare tag with the original as its cause, and nothing
            // reaches RxJava's global handler.
            assertTrue(ShadowLog.getLogsForTag("Metrix").any { it.throwable?.cause?.message == "early" })
            assertTrue(escaped.isEmpty())
        } finally {
            // Restores RxJava's default handler so later tests see no leftover.
            RxJavaPlugins.setErrorHandler(null)
        }
    }
}
