/*
 * Passes the app's calls into the SDK component kept in ComponentHolder. initialize stores the app
 * id and a new component, then starts activity tracking, sessions, the config fetch and referrer
 * capture. Each tracking call wraps the component's event tracker in a task that runOnCpu hands to
 * the CPU scheduler. The other calls read the component through component(), so they depend on
 * initialize having run first.
 */
package ir.dorravo

import android.app.Application
import ir.dorravo.di.ErrorReporterImpl
import ir.dorravo.dispatch.SendFcmToken
import ir.dorravo.dispatch.SetUserAttributes
import ir.dorravo.dispatch.TrackCustomEvent
import ir.dorravo.dispatch.TrackRevenue
import ir.dorravo.messaging.RevenueCurrency
import ir.dorravo.support.ComponentHolder
import ir.dorravo.support.runOnCpu

/**
 * The SDK's entry point: the app calls [initialize] once, from its Application, then the tracking calls.
 */
object Metrix {

    /**
     * Creates the SDK's component and sets its parts going. A signed app passes its secret's id and value.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(application: Application, appId: String, secretId: String? = null, secret: String? = null) {
        // Set before anything else, since AttributionComponent reads ComponentHolder.appId when it
        // fetches attribution.
        ComponentHolder.appId = appId
        // The secret is kept only when both id and value are given; with either one null the app
        // is unsigned and Authentication.isSigned is false.
        val appSecret = if (secretId != null && secret != null) Authentication.Secret(secretId, secret) else null
        // Building the component creates almost nothing; its parts are lazy and are made on first
        // access by the calls below.
        val component = ErrorReporterImpl(application, appSecret)
        ComponentHolder.component = component
        // The tracker feeds appLifecycleListener's relays, which the session manager started next
        // subscribes to.
        application.registerActivityLifecycleCallbacks(component.activityLifecycleTracker())
        component.sessionManager().start()
        component.metrixConfig().fetchConfig()
        component.referrerHolder().capture()
        component.metrixLifecycle().preInitComplete()
    }

    @JvmStatic
    @JvmOverloads
    fun newEvent(slug: String, attributes: Map<String, String>? = null) {
        // Tracking runs on the CPU scheduler, so this returns before the event is recorded.
        runOnCpu(TrackCustomEvent(component().eventTracker(), attributes, slug))
    }

    @JvmStatic
    fun newRevenue(slug: String, amount: Double, currency: RevenueCurrency, orderId: String) {
        runOnCpu(TrackRevenue(component().eventTracker(), slug, amount, currency, orderId))
    }

    @JvmStatic
    fun setUserAttributes(attributes: Map<String, String>?) {
        runOnCpu(SetUserAttributes(component().eventTracker(), attributes))
    }

    @JvmStatic
    fun setPushToken(token: String?) {
        runOnCpu(SendFcmToken(component().eventTracker(), token))
    }

    @JvmStatic
    fun setStore(storeName: String) {
        // The store name is written to persisted preferences off the calling thread.
        runOnCpu { component().sdkPreferences().store = storeName }
    }

    @JvmStatic
    fun setDefaultTracker(trackerToken: String) {
        runOnCpu { component().sdkPreferences().trackerToken = trackerToken }
    }

    /**
     * Gives [callback] the address that the tracker link [tracker] redirects to, null if none.
     */
    @JvmStatic
    fun resolveTracker(tracker: String, callback: (String?) -> Unit) {
        // Not wrapped in runOnCpu: the request is already asynchronous, and the callback runs on
        // the CPU scheduler, with null on failure.
        component().attributionComponent().resolveTracker(tracker, callback)
    }

    private fun component(): ErrorReporterImpl = ComponentHolder.metrixComponent
}
