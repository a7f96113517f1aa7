/*
 * Tests session tracking by launching and pausing Robolectric activities. Results are read both
 * from the events StubServer received and from the live session flow reached through
 * ComponentHolder. Each test starts the SDK with SdkTest's fastConfig, in one case overridden.
 * Tests wait on received events before the next step because delivery happens off the test thread.
 */
package ir.dorravo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import ir.dorravo.di.ErrorReporterImpl
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.SendPriority
import ir.dorravo.session.SessionException
import ir.dorravo.sessionmanager.PauseState
import ir.dorravo.support.ComponentHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class SessionTest : SdkTest() {
    /**
     * Casting to ErrorReporterImpl gives access to sessionManager, metrixConfig and eventStore.
     */
    private val component get() = ComponentHolder.component as ErrorReporterImpl
    private val flow get() = component.sessionManager().sessionFlow
    private fun launch(cls: Class<out Activity>, intent: Intent? = null) = Robolectric.buildActivity(cls, intent).setup()
    /**
     * Polls until the flow's last recorded activity has this simple name, so later steps act only
     * after that resume was recorded.
     */
    private fun resumed(name: String) = waitFor { flow.activities.lastOrNull()?.name == name }
    /**
     * Moshi's untyped read gives every JSON number as a Double, so timestamps are narrowed to Long
     * here.
     */
    private fun ts(event: Map<*, *>) = (event["timestamp"] as Number).toLong()

    @Test
    fun aSessionEndsAfterTheTimeoutWithItsFlowAndTheNextHasTheNextNumber() {
        startSdk()
        val home = launch(HomeActivity::class.java)
        waitFor { events("SESSION_START").isNotEmpty() }
        // The two 300 ms sleeps give at least 600 ms of resumed time, the lower bound asserted on
        // duration below.
        Thread.sleep(300)
        home.pause()
        val shop = launch(ShopActivity::class.java)
        resumed("ShopActivity")
        Thread.sleep(300)
        shop.pause()
        waitFor { events("SESSION_STOP").isNotEmpty() }
        val start = events("SESSION_START").single()
        val stop = events("SESSION_STOP").single()
        assertEquals(listOf("HomeActivity", "ShopActivity"), stop["flow"])
        // Duration must be at least the 600 ms slept and at most the gap between the start and
        // stop timestamps plus 10 ms of slack; the message prints the value on failure.
        assertTrue("${stop["duration"]}", (stop["duration"] as Number).toLong() in 600..ts(stop) - ts(start) + 10)
        // 0.0 rather than 0 because numbers parse as Double; this first session is numbered 0 and
        // the next one is expected as 1.
        assertEquals(listOf(start["sessionId"], 0.0), listOf(stop["sessionId"], stop["sessionNum"]))
        launch(HomeActivity::class.java)
        waitFor { events("SESSION_START").size == 2 }
        val next = events("SESSION_START")[1]
        assertEquals(1.0, next["sessionNum"])
        assertNotEquals(start["sessionId"], next["sessionId"])
    }

    @Test
    fun onlyTheVeryFirstSessionStartIsSentAtOnce() {
        startSdk(fastConfig + ("signalDebounce" to 60_000))
        // Waits until the SDK has fetched and applied the 60 s signalDebounce before the first
        // activity starts.
        waitFor { component.metrixConfig().config().signalDebounce.millis() == 60_000L }
        val home = launch(HomeActivity::class.java)
        waitFor { events("SESSION_START").isNotEmpty() }
        home.pause()
        waitFor { events("SESSION_STOP").isNotEmpty() }
        launch(ShopActivity::class.java)
        // Reads the SDK's local event store rather than the server, since the later SESSION_START
        // is expected to sit there with WHENEVER priority.
        val starts = { component.eventStore.get().getEvents().filter { it.type == EventType.SESSION_START } }
        waitFor { starts().isNotEmpty() }
        assertEquals(SendPriority.WHENEVER, starts().single().priority)
    }

    @Test
    fun aResumeWithinTheTimeoutKeepsTheSession() {
        startSdk()
        val home = launch(HomeActivity::class.java)
        waitFor { events("SESSION_START").isNotEmpty() }
        // A pause followed at once by a resume; after a further 1 s no SESSION_STOP may have
        // arrived, and the flow must still list HomeActivity just once.
        home.pause().resume()
        Thread.sleep(1000)
        assertTrue(events("SESSION_STOP").isEmpty())
        assertEquals(listOf("HomeActivity"), flow.appLifecycleListener.recentActivities)
        home.pause()
        waitFor { events("SESSION_STOP").isNotEmpty() }
        val stop = events("SESSION_STOP").single()
        assertEquals(listOf(events("SESSION_START").single()["sessionId"], listOf("HomeActivity")), listOf(stop["sessionId"], stop["flow"]))
        // The 1 s sleep happened inside this session, so its duration is at least 1000.
        assertTrue((stop["duration"] as Number).toLong() >= 1000)
    }

    @Test
    fun anUpdateForAnActivityThatIsNotLastIsLoggedAndChangesNothing() {
        startSdk()
        val home = launch(HomeActivity::class.java)
        launch(ShopActivity::class.java)
        resumed("ShopActivity")
        // copy() snapshots each entry, so the later comparison uses the state before the stale
        // pause rather than the live objects.
        val before = flow.activities.map { it.copy() }
        // HomeActivity is no longer the last resumed activity, so this pause is the out-of-order
        // update under test.
        home.pause()
        // Collects logged SessionExceptions whose data contains the pair naming HomeActivity as
        // the expected last seen activity.
        val logged = { ShadowLog.getLogs().mapNotNull { it.throwable as? SessionException }
            .filter { "Expected Last Seen Activity" to "HomeActivity" in it.data } }
        waitFor { logged().isNotEmpty() }
        assertEquals(before, flow.activities.toList())
        // A zero activityPauseTime and a false PauseState.isPaused show the stale pause was not
        // recorded.
        assertEquals(0L, flow.activityPauseTime.millis())
        assertFalse(PauseState.isPaused)
    }

    @Test
    fun aDeeplinkLaunchAsksForReAttributionWithTheLastSessionEnd() {
        startSdk()
        val home = launch(HomeActivity::class.java)
        waitFor { events("SESSION_START").isNotEmpty() }
        home.pause()
        waitFor { events("SESSION_STOP").isNotEmpty() }
        // An ACTION_VIEW intent with no data; only the next launch carries a URI, and the single
        // re-attribution asserted below must come from it.
        launch(ShopActivity::class.java, Intent(Intent.ACTION_VIEW))
        launch(HomeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("myapp://promo?x=1")))
        val links = { events("SYSTEM").filter { it["name"] == "DEEPLINK_RE_ATTRIBUTION" } }
        waitFor { links().isNotEmpty() }
        // last_session is expected to be the previous SESSION_STOP's timestamp written as a
        // string.
        val lastEnd = ts(events("SESSION_STOP").single()).toString()
        assertEquals(mapOf("metrix_token" to "myapp://promo?x=1", "last_session" to lastEnd), links().single()["data"])
    }
}
