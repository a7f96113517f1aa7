package ir.dorravo.dispatch

import android.content.Context
import com.jakewharton.rxrelay3.PublishRelay
import com.jakewharton.rxrelay3.Relay
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import ir.dorravo.UserIdentity
import ir.dorravo.api.MetrixApiProvider
import ir.dorravo.messaging.CustomEvent
import ir.dorravo.messaging.CustomParcelEvent
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.Parcel
import ir.dorravo.messaging.ParcelRevenue
import ir.dorravo.messaging.Revenue
import ir.dorravo.messaging.SendPriority
import ir.dorravo.messaging.SessionStartEvent
import ir.dorravo.messaging.SessionStartParcelEvent
import ir.dorravo.messaging.SessionStopEvent
import ir.dorravo.messaging.SessionStopParcelEvent
import ir.dorravo.messaging.SystemEvent
import ir.dorravo.messaging.SystemParcelEvent
import ir.dorravo.network.ResponseModel
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.MetrixConfig
import ir.dorravo.support.MetrixLifecycle
import ir.dorravo.support.MoshiProvider
import ir.dorravo.support.ReferrerFilter
import ir.dorravo.support.SchedulerProvider
import ir.dorravo.support.ServerTimeManager
import ir.dorravo.support.justDo
import ir.dorravo.support.keepDoing
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Stores incoming events and sends them to the Metrix servers in parcels.
 * [SendPriority.IMMEDIATE] events trigger a send right away, while [SendPriority.WHENEVER] events
 * trigger one after a quiet period or once enough of them have arrived.
 */
internal class EventDispatcher @Inject constructor(
    val eventStore: EventStore,
    val parcelStamper: ParcelStamper,
    val metrixConfig: MetrixConfig,
    val networkCourier: MetrixApiProvider,
    private val userInfoHolder: UserIdentity,
    private val timeProvider: ServerTimeManager,
    val context: Context,
    private val metrixLifecycle: MetrixLifecycle,
    moshi: MoshiProvider
) {

    /**
     * Parcel and event adapters are built on first use, so Moshi work is skipped until something
     * is logged, measured or sent.
     */
    val parcelAdapter by lazy { moshi.adapter(Parcel::class.java) }
    val eventAdapter by lazy { moshi.adapter(MetrixEvent::class.java) }
    /**
     * One relay feeds all three send pipelines; each filters by priority, so a signal reaches only
     * the pipelines that match it.
     */
    private val signalRelay: Relay<SendSignal> = PublishRelay.create()

    /**
     * Signal subscriptions are set up before persisted events are restored, so a new event
     * arriving in between still triggers a send.
     */
    init {
        subscribeToSignals()
        metrixLifecycle.waitForPreInit()
            .justDo {
                // Restoring events from disk runs off the caller's thread, and only after pre-init
                // has completed.
                Maybe.fromCallable(eventStore::getPersistedEvents)
                    .subscribeOn(SchedulerProvider.cpuScheduler)
                    .subscribe(eventStore::storeEvents, ::logException)
            }
    }

    private fun subscribeToSignals() {
        // IMMEDIATE signals are never debounced or buffered; each one starts its own send attempt.
        signalRelay
            .filter { it.sendPriority == SendPriority.IMMEDIATE }
            .observeOn(SchedulerProvider.cpuScheduler)
            .keepDoing {
                sendPendingEvents()
            }
        // A WHENEVER send happens only after no WHENEVER signal has arrived for the configured
        // debounce period, so a burst ends in a single send.
        signalRelay
            .filter { it.sendPriority == SendPriority.WHENEVER }
            .debounce { Observable.timer(metrixConfig.config().signalDebounce.millis(), TimeUnit.MILLISECONDS, SchedulerProvider.ioScheduler) }
            .observeOn(SchedulerProvider.cpuScheduler)
            .keepDoing {
                sendPendingEvents()
            }
        // Alongside the debounce, every signalBuffer WHENEVER signals force a send, so a steady
        // stream that never goes quiet still gets sent. With a buffer of 10, the tenth signal
        // triggers one. Counted from the config update, so the served buffer size applies.
        metrixLifecycle.waitForConfigUpdate().andThen(Observable.defer {
            signalRelay.filter { it.sendPriority == SendPriority.WHENEVER }.buffer(metrixConfig.config().signalBuffer)
        })
            .observeOn(SchedulerProvider.cpuScheduler)
            .keepDoing {
                sendPendingEvents()
            }
    }

    private fun sendPendingEvents() {
        sendEvents(false).subscribe({}, ::logException)
    }

    /**
     * Sending waits for the first referrer value that passes ReferrerFilter and then for a config
     * update, so no parcel leaves before both are ready. A failed post outside a worker run
     * ([inWorker] false) schedules the background sender; a worker run answers retry itself.
     */
    fun sendEvents(inWorker: Boolean): Completable =
        metrixLifecycle.referrerRelay.filter(ReferrerFilter).take(1).ignoreElements()
            .observeOn(SchedulerProvider.cpuScheduler)
            .andThen(metrixLifecycle.waitForConfigUpdate())
            .andThen(
                // extractEvents is taken as removing the events from the pending set; they are
                // dropped from the store only once onParcelSent runs after a successful send.
                Maybe.fromCallable(eventStore::extractEvents)
                    .map(EventListMapper(this))
                    .map(ParcelFactory)
                    .flatMapSingle(StampedParcelMapper(this))
                    .filter(NonEmptyParcelFilter)
                    .doOnSuccess(ParcelLogger(this))
                    .flatMapCompletable { parcel ->
                        ParcelPoster(this).apply(parcel).doOnError(ParcelSendErrorConsumer(this, parcel, inWorker))
                    }
                    .subscribeOn(SchedulerProvider.cpuScheduler)
            )

    /**
     * Stores the event and, if the store accepted it, signals a send with the event's priority.
     */
    fun newEvent(event: MetrixEvent, persist: Boolean = true) {
        // A rejected event raises no signal, so it never triggers a send.
        if (eventStore.storeEvent(event, persist)) {
            signalRelay.accept(SendSignal(event.priority))
        }
    }

    /**
     * Turns a list of storable events into a list of parcel events
     */
    fun toParcelEvents(events: List<MetrixEvent>): List<ParcelEvent> = events
        .map { event ->
            return@map when (event.type) {
                // Each cast relies on the event's type matching its class; a mismatch throws
                // ClassCastException and fails the whole list.
                EventType.SESSION_START -> with(event as SessionStartEvent) {
                    SessionStartParcelEvent(type, key, sessionId, sessionNumber, time)
                }
                EventType.SESSION_STOP -> with(event as SessionStopEvent) {
                    SessionStopParcelEvent(type, key, sessionId, sessionNumber, time, sessionFlow, duration)
                }
                EventType.CUSTOM_EVENT -> with(event as CustomEvent) {
                    CustomParcelEvent(type, key, sessionId, sessionNumber, time, slug, attributes, metrics)
                }
                EventType.REVENUE -> with(event as Revenue) {
                    ParcelRevenue(type, key, sessionId, sessionNumber, time, slug, revenue, orderId, currency)
                }
                EventType.SYSTEM -> with(event as SystemEvent) {
                    // System events carry no session id or number.
                    SystemParcelEvent(type, key, time, messageType, metrixParams)
                }
            }
        }

    /**
     * Called after a [Parcel] is successfully sent. Updates the user info and server time
     * and removes the sent events from the store.
     */
    fun onParcelSent(events: List<ParcelEvent>, response: ResponseModel) {
        Logs.info("Event", message = "Parcel successfully sent", "Event Count" to events.size)
        // The server's user id and timestamp are applied before the sent events are removed from
        // the store.
        userInfoHolder.updateUserInfo(response.userId)
        timeProvider.setServerTime(response.timestamp)
        eventStore.removeEvents(events.map { it.id to it.type })
    }

    /**
     * A request to send pending events, carrying the send priority of the event that caused it
     */
    class SendSignal(val sendPriority: SendPriority)
}
