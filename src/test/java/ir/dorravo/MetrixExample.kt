/*
 * Runs one scripted pass of the SDK against StubServer and prints what arrived instead of
 * asserting. It registers the app and the config served to it, fakes the device through
 * Robolectric shadows, and initialises the SDK. It then walks through a session, events and
 * revenue, a deeplink launch, and an outage followed by WorkManager's retry. Each phase ends with
 * a waitFor on the server's parsed parcels, so the phases run strictly in order.
 */
package ir.dorravo

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.work.WorkManager
import ir.dorravo.messaging.RevenueCurrency
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * An app's use of the SDK against the stand-in server; SdkTest does the rest of the host's part
 * (WorkManager's initialisation, the routing of requests to the stand-in). Run: mvn -B test -Dtest=MetrixExample
 */
class MetrixExample : SdkTest() {

    @Test
    fun run() {
        server.addApp("example-app")
        server.configs["example-app"] = mapOf(
            "sessionEndThreshold" to 1000, "signalDebounce" to 300, "signalBuffer" to 5, "maxKeyValuePairLength" to 32
        )
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.4.0"
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // Keyed by the user id that userIdFor stores for this android id on its first call, so the
        // id the engagement answer later returns is the one this attribution is filed under.
        server.attributions[server.userIdFor("a1b2c3d4")] = mapOf("acquisitionSource" to "instagram", "acquisitionCampaign" to "spring")
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4 }
        )

        Metrix.initialize(app, "example-app")
        Metrix.setStore("example-store")
        Metrix.setDefaultTracker("example-tracker")

        println("== A session: HomeActivity, then ShopActivity, then away past the timeout")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home.pause()
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup()
        shop.pause()
        // waitFor idles the main looper between 50 ms polls, so the SDK's main-thread work keeps
        // running while this waits up to 5 s for a SESSION_STOP.
        waitFor(5) { events("SESSION_STOP").isNotEmpty() }

        println("== Events, revenue, user attributes, push tokens")
        Metrix.newEvent("purchase", mapOf("item" to "book"))
        // The value is 40 characters against a served maxKeyValuePairLength of 32; anything the
        // SDK logs about it shows in the warning list at the end.
        Metrix.newEvent("review", mapOf("text" to "x".repeat(40)))
        Metrix.newRevenue("order", 12000.0, RevenueCurrency.IRR, "order-1")
        Metrix.setUserAttributes(mapOf("name" to "Sara", "tier" to "gold"))
        Metrix.setPushToken("fcm-token-1")
        Metrix.setPushToken("")
        waitFor(5) { events("REVENUE").isNotEmpty() && events("SYSTEM").isNotEmpty() }

        println("== A deeplink launch")
        Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("myapp://promo?x=1")))
            .setup().pause()
        waitFor(5) { events("SYSTEM").size >= 2 }

        println("== An event while the server is down, then the background retry")
        // While down is set every request gets 503, so this event cannot be delivered and the next
        // wait is for a unique work entry that has not finished.
        server.down = true
        Metrix.newEvent("offline", mapOf("n" to "1"))
        waitFor(5) { work().any { !it.state.isFinished } }
        println("scheduled work: " + work().map { it.state })
        server.down = false
        // idleFor moves the main looper's clock 10 s forward on each poll, so delayed work posted
        // there comes due without real waiting.
        waitFor(60) { shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS); events("CUSTOM_EVENT").size >= 2 }
        println("work after retry: " + work().map { it.state })

        // engagement appends to parcels and rawParcels together, so index i names the same parcel
        // in both lists.
        server.parcels.forEachIndexed { i, parcel ->
            println("-- parcel ${i + 1}: ${server.rawParcels[i]}")
        }
        println("== Warnings the SDK logged")
        ShadowLog.getLogs().filter { it.type >= Log.WARN && it.tag.startsWith("Metrix") }
            .forEach { println("${it.tag}: ${it.msg}") }
    }

    /**
     * Reads the states of the unique work enqueued under this name; get() blocks on the returned
     * future.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("metrix_events_sender_task").get()
}
