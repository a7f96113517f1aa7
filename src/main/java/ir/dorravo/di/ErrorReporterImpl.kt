/*
 * Builds the SDK's object graph by hand. Each part is a lazy property that is created on first
 * access, with its dependencies passed in, so parts are created in the order they are first used,
 * not in declaration order. Authentication alone is built at construction. Shared parts such as
 * preferenceStorage, metrixConfig, metrixLifecycle and serverTimeManager exist once, so every
 * holder sees the same state. The class serves both the ComponentBase and the MetrixComponent
 * view, plus the accessors that Metrix and EventsPosterTask call.
 */
package ir.dorravo.di

import android.app.Application
import android.content.Context
import ir.dorravo.AttributionComponent
import ir.dorravo.Authentication
import ir.dorravo.SdkPreferences
import ir.dorravo.UserIdentity
import ir.dorravo.api.MetrixApiProvider
import ir.dorravo.crashreport.CrashReporter
import ir.dorravo.dispatch.EventDispatcher
import ir.dorravo.dispatch.EventStore
import ir.dorravo.dispatch.EventTracker
import ir.dorravo.dispatch.ParcelStamper
import ir.dorravo.referrer.ReferrerHolder
import ir.dorravo.sessionmanager.ActivityLifecycleTracker
import ir.dorravo.sessionmanager.AppLifecycleListener
import ir.dorravo.sessionmanager.LastSessionHolder
import ir.dorravo.sessionmanager.SessionFlow
import ir.dorravo.sessionmanager.SessionIdProvider
import ir.dorravo.sessionmanager.SessionManager
import ir.dorravo.storage.ControllableContext
import ir.dorravo.storage.DeviceInfo
import ir.dorravo.storage.PreferenceStorage
import ir.dorravo.support.LegacySupport
import ir.dorravo.support.MetrixConfig
import ir.dorravo.support.MetrixLifecycle
import ir.dorravo.support.MoshiProvider
import ir.dorravo.support.ServerTimeManager
import ir.dorravo.utils.LocationHolder
import ir.dorravo.utils.NetworkInfoHelper
import javax.inject.Provider

/**
 * The SDK's component: creates each class once, on first use, with its injected constructor.
 */
internal class ErrorReporterImpl(
    private val application: Application,
    appSecret: Authentication.Secret?
) : ComponentBase, MetrixComponent {

    /**
     * One Moshi for preference storage, the event store and the dispatcher, so all of them share
     * the same adapters.
     */
    private val moshi by lazy { MoshiProvider() }
    private val preferenceStorage by lazy {
        // All persisted values live in this one private SharedPreferences file; a different name
        // would start from an empty file.
        PreferenceStorage(moshi, application.getSharedPreferences("metrix_preferences", Context.MODE_PRIVATE))
    }
    private val serverTimeManager by lazy { ServerTimeManager(preferenceStorage) }
    private val userIdentityInstance by lazy { UserIdentity(preferenceStorage) }
    /**
     * Eager, built from the secret given to the constructor; it holds null when the app is
     * unsigned.
     */
    private val authentication = Authentication(appSecret)
    /**
     * The API provider and the dispatcher share userIdentityInstance, so a user id saved by one is
     * read by the other.
     */
    private val metrixApiProvider by lazy { MetrixApiProvider(serverTimeManager, userIdentityInstance, authentication) }
    private val metrixLifecycle by lazy { MetrixLifecycle() }
    private val metrixConfig by lazy { MetrixConfig(metrixApiProvider, metrixLifecycle, preferenceStorage) }
    private val eventStoreInstance by lazy { EventStore(moshi, metrixConfig, application) }
    private val eventDispatcher by lazy {
        // ParcelStamper keeps no state, so a fresh instance is passed straight in rather than held
        // as a property.
        EventDispatcher(
            eventStoreInstance, ParcelStamper(), metrixConfig, metrixApiProvider, userIdentityInstance,
            serverTimeManager, application, metrixLifecycle, moshi
        )
    }
    private val sessionIdProvider by lazy { SessionIdProvider(LegacySupport(), preferenceStorage) }
    private val sdkPreferencesInstance by lazy { SdkPreferences(preferenceStorage) }
    private val lastSessionHolder by lazy { LastSessionHolder(preferenceStorage) }
    private val eventTracker by lazy {
        // The tracker shares sessionIdProvider and lastSessionHolder with the session flow below,
        // so events carry the flow's session.
        EventTracker(
            eventDispatcher, sessionIdProvider, metrixLifecycle, serverTimeManager, metrixConfig,
            sdkPreferencesInstance, lastSessionHolder
        )
    }
    private val appLifecycleListener by lazy { AppLifecycleListener() }
    /**
     * The tracker and SessionFlow must share this one listener, because SessionManager observes
     * the relays through sessionFlow.appLifecycleListener.
     */
    private val activityLifecycleTracker by lazy { ActivityLifecycleTracker(appLifecycleListener) }
    private val sessionFlow by lazy {
        // The widest part: reading sessionManager forces the tracker, dispatcher, config and
        // storage to be built as well.
        SessionFlow(
            serverTimeManager, eventTracker, metrixConfig, metrixLifecycle, appLifecycleListener,
            sessionIdProvider, eventDispatcher, application, lastSessionHolder, preferenceStorage
        )
    }
    private val sessionManager by lazy { SessionManager(sessionFlow) }
    private val crashReporter by lazy { CrashReporter(application, metrixConfig) }
    private val controllableContext by lazy { ControllableContext(application) }
    private val deviceInfoInstance by lazy { DeviceInfo(application) }
    private val networkInfoHelper by lazy { NetworkInfoHelper(deviceInfoInstance) }
    private val locationHolder by lazy { LocationHolder(application) }
    private val referrerHolder by lazy { ReferrerHolder(application, metrixLifecycle) }
    /**
     * Shares metrixApiProvider with the dispatcher and stores its attribution in the same
     * preference file.
     */
    private val attributionComponent by lazy { AttributionComponent(metrixApiProvider, preferenceStorage) }

    override val sdkPreferences: SdkPreferences get() = sdkPreferencesInstance
    /**
     * The lambda reads the lazy property only on get(), so creating the Provider does not build
     * DeviceInfo.
     */
    override val deviceInfo = Provider { deviceInfoInstance }
    override val userIdentity: UserIdentity get() = userIdentityInstance
    /**
     * Same deferral: the event store is built on the first get().
     */
    val eventStore = Provider { eventStoreInstance }

    override fun metrixMoshi() = moshi
    override fun attributionComponent() = attributionComponent
    override fun contextHolder() = controllableContext
    override fun networkInfoHelper() = networkInfoHelper
    override fun deviceInfo() = deviceInfoInstance
    override fun sdkPreferences() = sdkPreferencesInstance
    override fun locationHolder() = locationHolder
    override fun referrerHolder() = referrerHolder
    /**
     * These accessors are not part of either interface; Metrix and EventsPosterTask use them, and
     * each call forces its lazy part.
     */
    fun userIdentity() = userIdentityInstance
    fun serverTimeManager() = serverTimeManager
    fun sessionIdProvider() = sessionIdProvider
    fun crashReporter() = crashReporter
    fun metrixConfig() = metrixConfig
    fun metrixLifecycle() = metrixLifecycle
    fun eventDispatcher() = eventDispatcher
    fun eventTracker() = eventTracker
    fun sessionManager() = sessionManager
    fun activityLifecycleTracker() = activityLifecycleTracker
}
