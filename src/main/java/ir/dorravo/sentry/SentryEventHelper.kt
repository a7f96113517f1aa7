/*
 * Fills a Sentry event for a caught error with a fixed release and environment, tags describing
 * the app and device, and the exception itself. When ComponentHolder has a component, it also adds
 * a user record, a server-clock timestamp, event-store counts, SDK levels, an attribution flag and
 * the session number. The builder is filled in two passes: the first needs only the constructor
 * arguments, and the second reads the component's device info, identity, clock, context holder,
 * session provider and event store. The two private extension properties supply the SDK-version
 * tags.
 */
package ir.dorravo.sentry

import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import io.sentry.event.helper.EventBuilderHelper
import io.sentry.event.interfaces.ExceptionInterface
import io.sentry.event.interfaces.UserInterface
import ir.dorravo.Metrix
import ir.dorravo.support.ComponentHolder
import ir.dorravo.support.toLowerCaseUs
import ir.dorravo.dispatch.MetrixEvent
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.SessionStartEvent
import ir.dorravo.storage.ControllableContext
import java.util.Date
import java.util.Locale

class SentryEventHelper(val applicationPackageName: String, val error: Throwable) : EventBuilderHelper {


    /**
     * A null builder skips every change, but the component's values are still read and the event
     * store is still queried.
     */
    override fun helpBuildingEvent(builder: EventBuilder?) {
        builder?.apply {
            withRelease("1.1.1")
            withEnvironment(Environment.STABLE.toString())

            withTag("app", applicationPackageName)
            withTag("Brand", Build.BRAND)
            withTag("Engine", "reactnative")
            withLevel(Event.Level.ERROR)
            withMessage(error.message ?: "")
            withSentryInterface(ExceptionInterface(error))
            // True when the class's runtime name no longer equals its source name, meaning the
            // class was renamed at build time.
            withExtra("Uses Proguard", Metrix::class.java.canonicalName != "ir.dorravo.Metrix")
        }

        ComponentHolder.component?.also {
            val deviceInfo = it.deviceInfo()
            val userIdentity = it.userIdentity()
            val timeHelper = it.serverTimeManager()
            val context = it.contextHolder()
            val sessionInfo = it.sessionIdProvider()
            val timeNow = timeHelper.getCurrentServerTime()
            val events = it.eventStore.get().getEvents()
            // Counts stored events per type; for example, three events of one type and one of
            // another give a two-entry map of 3 and 1.
            val eventsMap = events.groupBy(MetrixEvent::type).mapValues { it.value.size }
            val map = mapOf("Events Count" to eventsMap)
            // True when no stored SESSION_START event has session number 0; the cast assumes that
            // every SESSION_START event is a SessionStartEvent.
            val attributed =
                events.firstOrNull { it.type == EventType.SESSION_START && (it as SessionStartEvent).sessionNumber == 0 } == null


            builder?.apply {
                withSentryInterface(
                    UserInterface(
                        userIdentity.userId,
                        null,
                        null,
                        null,
                        mapOf(
                            "Advertisement Id" to deviceInfo.adInfo.adId,
                            "Android Id" to Settings.Secure.getString(
                                deviceInfo.context.contentResolver,
                                Settings.Secure.ANDROID_ID
                            ).toLowerCaseUs()
                        )
                    )
                )
                // Stamps the event with the server-adjusted time rather than the device clock.
                withTimestamp(Date(timeNow.millis()))
                withExtra("EventStoreStatus", map)
                // A null version turns into the tag text "null".
                withTag("minSDKVersion", context.minSDKVersion.toString())
                withTag("targetSDKVersion", context.targetSDKVersion.toString())
                withTag("attributed", attributed.toString())
                withTag("sessionNumber", sessionInfo.sessionNumber.toString())
            }
        }
    }

    /**
     * Null when the package lookup fails or any step of the chain is null.
     */
    private val ControllableContext.targetSDKVersion
        get() = try {
            context.packageManager?.getPackageInfo(context.packageName, 0)?.applicationInfo?.targetSdkVersion
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    private val ControllableContext.minSDKVersion
        get() = try {
            // ApplicationInfo.minSdkVersion exists only from API 24, so older devices report null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.packageManager?.getPackageInfo(context.packageName, 0)?.applicationInfo?.minSdkVersion
            } else {
                null
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    enum class Environment {
        DEVELOPMENT,
        ALPHA,
        BETA,
        STABLE;

        /**
         * Gives lower-case names, so STABLE becomes "stable" for withEnvironment.
         */
        override fun toString(): String {
            return this.name.lowercase(Locale.ROOT)
        }
    }

}
