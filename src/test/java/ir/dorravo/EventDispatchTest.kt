/*
 * Runs end-to-end checks of event dispatch against the fake server. They cover events, revenue,
 * user attributes and the push token reaching it; attribute limits; a post removing only its own
 * events while another is in flight; signing; retry through one background work; and nothing
 * stored when events are off. The companion adds an interceptor to the shared HTTP client builder
 * once per class load, and this interceptor can stall the request that carries "first". stored
 * reads the live event store on the cpu scheduler, and work ignores WorkManager entries that
 * existed before each test.
 */
package ir.dorravo

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.reactivex.rxjava3.core.Single
import ir.dorravo.api.HttpClientHolder
import ir.dorravo.dispatch.EventStore
import ir.dorravo.messaging.CustomEvent
import ir.dorravo.messaging.Revenue
import ir.dorravo.messaging.RevenueCurrency
import ir.dorravo.support.ComponentHolder
import ir.dorravo.support.SchedulerProvider
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EventDispatchTest : SdkTest() {

    @Test
    fun eventRevenueUserAttributesAndPushTokenReachTheServer() {
        startSdk()
        Metrix.setUserAttributes(mapOf("name" to "Sara", "tier" to "gold"))
        Metrix.newEvent("purchase", mapOf("item" to "book"))
        Metrix.newRevenue("order", 12000.0, RevenueCurrency.IRR, "order-1")
        Metrix.setPushToken("fcm-token-1")
        val token = listOf("FCM_TOKEN", mapOf("token" to "fcm-token-1"))
        // Waits until the revenue and the FCM_TOKEN system event with this token have both
        // arrived.
        waitFor { events("REVENUE").any { it["orderId"] == "order-1" } && events("SYSTEM").any { listOf(it["name"], it["data"]) == token } }
        assertEquals(mapOf("item" to "book"), events("CUSTOM_EVENT").single { it["name"] == "purchase" }["attributes"])
        val r = events("REVENUE").single { it["orderId"] == "order-1" }
        assertEquals(listOf("order", 12000.0, "IRR"), listOf(r["name"], r["revenue"], r["currency"]))
        // The global attributes are read from the stamp of the parcel that carried "purchase",
        // which was sent after they were set.
        assertEquals(mapOf("name" to "Sara", "tier" to "gold"), stamp("userGlobalAttributes", at("purchase")))
    }

    @Test
    fun attributesOverTheConfiguredLimitsAreRejectedAndNeverSent() {
        startSdk(fastConfig + mapOf("maxNumberOfAttributesPerEvent" to 2, "maxKeyValuePairLength" to 4))
        // Waits until the served limits are in force, so the events below are judged by the limits
        // 2 and 4.
        waitFor { c().metrixConfig().config().maxKeyValuePairLength == 4 }
        // Three attributes exceed the limit of two; "ééé" is six bytes in UTF-8 and "abcde" and
        // "Saraa" are five characters, all over 4, while "éé" is exactly four bytes and passes.
        Metrix.newEvent("count", mapOf("a" to "1", "b" to "2", "c" to "3"))
        Metrix.newEvent("bytes", mapOf("a" to "ééé"))
        Metrix.newEvent("key", mapOf("abcde" to "1"))
        Metrix.setUserAttributes(mapOf("name" to "Saraa"))
        Metrix.setUserAttributes(mapOf("tier" to "éé"))
        Metrix.newEvent("ok", mapOf("a" to "1", "ab" to "éé"))
        waitFor { sent("ok").isNotEmpty() }
        assertEquals(listOf("ok"), sent("count", "bytes", "key", "ok"))
        // Only the second user-attribute call passed, so it alone makes up the global set.
        assertEquals(mapOf("tier" to "éé"), stamp("userGlobalAttributes"))
    }

    @Test
    fun aPostRemovesOnlyItsOwnEventsAndTheUserIdIsKept() {
        startSdk()
        // The interceptor holds the request that carries "first" until this gate opens.
        val gate = CountDownLatch(1).also { hold = it }
        Metrix.newEvent("first")
        waitFor { held }
        Metrix.newEvent("second")
        // While "first" is in flight, "second" is posted and removed; "first" must stay, so a
        // finished post removes only the events it carried.
        waitFor { sent("second").isNotEmpty() && "second" !in stored() }
        assertEquals(listOf("first"), stored())
        gate.countDown()
        waitFor { sent("first").isNotEmpty() && stored().isEmpty() }
        Metrix.newEvent("third")
        waitFor { sent("third").isNotEmpty() }
        // The userId in the stamp must match the id the server issued for this device's Android
        // id.
        assertEquals(server.userIdFor(stamp("deviceInfo", at("third"))["androidId"]), stamp("userInfo", at("third"))["userId"])
    }

    @Test
    fun signedParcelsAreAcceptedAndAWrongSecretIsRefused() {
        startSdk(secret = "key-1" to "right")
        Metrix.newEvent("signed")
        waitFor { sent("signed").isNotEmpty() }
        server.addApp("other-app", "key-1" to "right")
        server.configs["other-app"] = fastConfig
        // Re-initialising with a wrong secret: the refused parcel must never count as sent and is
        // left to background work.
        Metrix.initialize(app, "other-app", "key-1", "wrong")
        Metrix.newEvent("refused")
        waitFor { work().isNotEmpty() }
        assertEquals(listOf("signed"), sent("signed", "refused"))
        // Cancels the leftover retry work so it does not run into later tests.
        WorkManager.getInstance(app).cancelAllWork()
    }

    @Test
    fun aFailedPostIsKeptAndSentOnceByOneBackgroundWork() {
        startSdk()
        server.down = true
        Metrix.newEvent("offline")
        Metrix.newRevenue("paid", 5.0, RevenueCurrency.IRR, "order-2")
        // The failed post leads to one unique work that has run once and is queued again.
        waitFor { work().any { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        val w = work().single { !it.state.isFinished }
        assertEquals(1, w.runAttemptCount)
        // A fresh EventStore reads what was persisted on disk rather than the in-memory list.
        val restored = { EventStore(c().metrixMoshi(), c().metrixConfig(), app).getPersistedEvents() }
        waitFor { restored().size == 2 }
        assertEquals("offline", restored().filterIsInstance<CustomEvent>().single().slug)
        assertEquals(5.0, restored().filterIsInstance<Revenue>().single().revenue, 0.0)
        server.down = false
        waitFor(60) {
            // Advances the main looper's clock ten seconds per round so the delayed work can come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(10, SECONDS)
            work().single { it.id == w.id }.state == WorkInfo.State.SUCCEEDED
        }
        assertEquals(listOf("offline"), sent("offline"))
        // Each event reaches the server exactly once, even after the retry.
        assertEquals(1, events("REVENUE").count { it["orderId"] == "order-2" })
        assertTrue(stored().isEmpty())
        waitFor { restored().isEmpty() }
    }

    @Test
    fun withEventsOffNothingIsStoredOrScheduled() {
        startSdk(fastConfig + ("events" to false))
        waitFor { !c().metrixConfig().config().events }
        server.down = true
        Metrix.newEvent("off")
        assertTrue(stored().isEmpty())
        // Runs pending main-looper tasks before checking that no work was enqueued.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(work().isEmpty())
    }

    private fun c() = ComponentHolder.metrixComponent
    private fun sent(vararg names: String) = events("CUSTOM_EVENT").map { it["name"] }.filter { it in names }
    /**
     * Gives the index of the first parcel whose events include the named one, or -1 when none
     * does.
     */
    private fun at(name: String) = server.parcels.indexOfFirst { p -> (p["events"] as List<*>).any { (it as Map<*, *>)["name"] == name } }
    private fun allWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("metrix_events_sender_task").get()
    /** Work enqueued by this test (WorkManager's instance outlives a test). */
    private fun work() = allWork().filter { it.id !in oldWork }
    private lateinit var oldWork: List<UUID>

    @Before
    fun noteOldWork() {
        // Records work left by earlier tests so work() can skip it.
        oldWork = allWork().map { it.id }
    }

    /** Slugs of the events the SDK holds, read on its own thread after the calls queued before. */
    private fun stored() = Single.fromCallable { c().eventStore.get().getEvents().map { (it as? CustomEvent)?.slug } }
        .subscribeOn(SchedulerProvider.cpuScheduler).blockingGet()

    /**
     * Kept in the companion so the interceptor is added to the shared builder only once per class
     * load.
     */
    companion object {
        /** While set, the request carrying the event "first" waits for it, so its send stays in flight. */
        @Volatile var hold: CountDownLatch? = null
        @Volatile var held = false

        init {
            HttpClientHolder.clientBuilder.addInterceptor {
                val gate = hold
                // Copies the request body into a buffer and looks for the quoted event name.
                if (gate != null && Buffer().also { b -> it.request().body?.writeTo(b) }.readUtf8().contains("\"first\"")) {
                    // Clearing hold before waiting means that only the first matching request
                    // stalls, and held tells the test the stall has begun.
                    hold = null
                    held = true
                    // Waits at most 20 seconds, then lets the request proceed anyway.
                    gate.await(20, SECONDS)
                }
                it.proceed(it.request())
            }
        }
    }
}
