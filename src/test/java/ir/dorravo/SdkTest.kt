package ir.dorravo

import android.app.Activity
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import ir.dorravo.api.HttpClientHolder
import ir.dorravo.stubs.StubRouting
import ir.dorravo.stubs.StubServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for tests: a stand-in server per test, the SDK's requests routed to it, and
 * WorkManager initialised as an app's manifest would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    /**
     * Their simple names are what the session flow records, e.g. "HomeActivity".
     */
    class HomeActivity : Activity()
    class ShopActivity : Activity()

    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    /** Served to each test's app: short waits so tests run fast. */
    val fastConfig = mapOf<String, Any?>("signalDebounce" to 100, "sessionEndThreshold" to 500)

    @Before
    fun startHost() {
        server = StubServer().also { it.start() }
        // The interceptor installed once in the companion reads this, so requests reach the
        // running test's server.
        current = server
        // Clears the instance left by an earlier test; otherwise initialize throws because
        // WorkManager is already initialised in this process.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stopHost() {
        // Waits for the cancel, so no work from this test runs against the next test's server.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        server.shutdown()
    }

    /** Starts the SDK as an app does, for an app the server knows with [config]. */
    fun startSdk(config: Map<String, Any?> = fastConfig, secret: Pair<String, String>? = null, appId: String = "test-app") {
        server.addApp(appId, secret)
        server.configs[appId] = config
        Metrix.initialize(app, appId, secret?.first, secret?.second)
    }

    /** Events of [type] the server received, oldest first. */
    fun events(type: String) = server.parcels.flatMap { it["events"] as List<*> }
        .map { it as Map<*, *> }.filter { it["type"] == type }

    /**
     * Defaults to the latest parcel; throws if the stamp is missing.
     */
    @Suppress("UNCHECKED_CAST")
    fun stamp(name: String, parcel: Int = server.parcels.size - 1) =
        (server.parcels[parcel]["metaData"] as Map<String, Any?>)[name] as Map<String, Any?>

    /**
     * The condition is checked first, so one that already holds returns at once; after [seconds]
     * it throws IllegalStateException "timed out".
     */
    fun waitFor(seconds: Int = 5, condition: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds.toLong())
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            // Runs callbacks posted to the main looper, which Robolectric otherwise leaves
            // pending.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    companion object {
        /**
         * Written on the test thread and read on OkHttp's threads.
         */
        @Volatile
        private var current: StubServer? = null

        init {
            // Runs once per JVM; a request before any test's startHost fails on current!!.
            HttpClientHolder.clientBuilder.addInterceptor { StubRouting(current!!).intercept(it) }
        }
    }
}
