/*
 * Drives the SDK against the fake server from SdkTest to check how the served config shapes what
 * is sent. Most tests wait on the config-update completable, which MetrixConfig completes after a
 * fetch either succeeds or fails, before checking the parcels the server received. The tests also
 * cover attribution and referrer stamps, a config-less answer, holding parcels until the config
 * arrives, a shifted server clock and tracker resolution.
 */
package ir.dorravo

import android.provider.Settings
import io.reactivex.rxjava3.subjects.CompletableSubject
import ir.dorravo.support.ComponentHolder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class ConfigTest : SdkTest() {
    /**
     * The cast exposes hasComplete and hasObservers, which the tests poll.
     */
    private fun configUpdate() =
        ComponentHolder.metrixComponent.metrixLifecycle().waitForConfigUpdate() as CompletableSubject

    @Test
    fun laterParcelsCarryTheUsersAttributionAndNoReferrer() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        server.attributions[server.userIdFor("a1b2")] = mapOf("acquisitionSource" to "ads", "acquisitionCampaign" to "spring")
        startSdk()
        // Each round sends a fresh event and waits for its parcel, and the longer outer wait
        // repeats until the stored attribution for this device's user appears in the latest stamp.
        waitFor(15) {
            val n = server.parcels.size
            Metrix.newEvent("tick")
            waitFor { server.parcels.size > n }
            stamp("acquisitionInfo")["source"] == "ads"
        }
        assertEquals("spring", stamp("acquisitionInfo")["campaign"])
        // The user already has a server-side attribution, so the referrer stamp is expected to say
        // it is unavailable.
        assertEquals(false, stamp("referrerInfo")["available"])
    }

    @Test
    fun theServedConfigLimitsAttributesAndBuffersSending() {
        // With at most one attribute per event, "refused" with two attributes is dropped; a buffer
        // of two lets the two accepted events go out despite the long debounce.
        startSdk(mapOf("maxNumberOfAttributesPerEvent" to 1, "signalBuffer" to 2, "signalDebounce" to 60000))
        waitFor { configUpdate().hasComplete() }
        Metrix.newEvent("refused", mapOf("a" to "1", "b" to "2"))
        Metrix.newEvent("one", mapOf("a" to "1"))
        Metrix.newEvent("two")
        waitFor { events("CUSTOM_EVENT").size >= 2 }
        assertEquals(listOf("one", "two"), events("CUSTOM_EVENT").map { it["name"] })
    }

    @Test
    fun anAnswerWithoutAConfigKeepsTheLastOneWithoutAnError() {
        // The app is registered with no config, so the answer carries none; the current config is
        // kept and the fetch-failure log must not appear.
        server.addApp("test-app", null)
        Metrix.initialize(app, "test-app")
        waitFor { configUpdate().hasComplete() }
        assertTrue(ShadowLog.getLogs().none { "Fetching the SDK config failed" in it.msg })
    }

    @Test
    fun noParcelLeavesBeforeTheConfigArrives() {
        // The gate holds the config answer back; once something waits on the config update, no
        // parcel may have left yet.
        server.configGate = CountDownLatch(1)
        startSdk()
        Metrix.newEvent("held")
        waitFor(10) { configUpdate().hasObservers() }
        assertTrue(server.parcels.isEmpty())
        server.configGate!!.countDown()
        waitFor { events("CUSTOM_EVENT").isNotEmpty() }
    }

    @Test
    fun aServerClockHoursAheadShiftsLaterEventTimes() {
        // With the server clock two hours ahead, event times must shift by more than 110 minutes,
        // which leaves ten minutes of slack.
        server.clockOffset = TimeUnit.HOURS.toMillis(2)
        startSdk()
        waitFor { configUpdate().hasComplete() }
        Metrix.newEvent("late")
        waitFor { events("CUSTOM_EVENT").isNotEmpty() }
        val shift = (events("CUSTOM_EVENT")[0]["timestamp"] as Number).toLong() - System.currentTimeMillis()
        assertTrue("$shift", shift > TimeUnit.MINUTES.toMillis(110))
    }

    @Test
    fun resolveTrackerGivesTheRedirectLocation() {
        server.trackers["tok"] = "https://store.example/app"
        startSdk()
        val found = CompletableFuture<String?>()
        val missing = CompletableFuture<String?>()
        Metrix.resolveTracker("tok") { found.complete(it) }
        Metrix.resolveTracker("none") { missing.complete(it) }
        assertEquals("https://store.example/app", found.get(5, TimeUnit.SECONDS))
        // An unknown token is expected to give null rather than an error.
        assertNull(missing.get(5, TimeUnit.SECONDS))
    }
}
