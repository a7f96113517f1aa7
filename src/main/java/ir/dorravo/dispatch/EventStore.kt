package ir.dorravo.dispatch

import android.content.Context
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.functions.Consumer
import ir.dorravo.messaging.EventType
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.MetrixConfig
import ir.dorravo.support.MoshiProvider
import ir.dorravo.support.SchedulerProvider
import ir.dorravo.support.keepDoing
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Maintains a cache of saved events.
 */
class EventStore @Inject constructor(
        val moshi: MoshiProvider,
        val metrixConfig: MetrixConfig,
        context: Context) {

    val preferences = context.getSharedPreferences("metrix_event_store", Context.MODE_PRIVATE)
    val eventAdapter = moshi.adapter(MetrixEvent::class.java)
    val changes = PublishRelay.create<StoreChange>()
    val counts: MutableMap<EventType, Int> = mutableMapOf()

    /**
     * The caching structure.
     */
    var cachedEvents: List<MetrixEvent> = emptyList()

    /**
     * Events added since the last call to [pullEvents].
     */
    var pendingEvents: MutableList<MetrixEvent> = mutableListOf()

    /**
     * Deleted keys since the last call to [pullEvents].
     */
    var removedKeys: MutableSet<String> = mutableSetOf()

    /**
     * Keys of events that are persisted even when not forced.
     */
    val storedEventKeys: MutableSet<String> = mutableSetOf()

    /**
     * Listen for store changes and write them to persistent storage.
     */
    init {
        setupPersister()
    }

    fun persistEvent(event: MetrixEvent, force: Boolean = true): Boolean {
        // Without force, only keys already in storedEventKeys are persisted; false means nothing
        // was queued.
        if (!force && !storedEventKeys.contains(event.key)) {
            return false
        }
        // The write is deferred: the change is buffered and later flushed by the persister.
        changes.accept(StoreChange.Add(event))
        return true
    }

    /**
     * Initialize the change listener which writes changes to the underlying persistent storage area.
     */
    fun setupPersister() {
        val changeBuffer = mutableListOf<StoreChange>()

        // Collecting into the buffer and flushing it both run on the cpu scheduler.
        changes.observeOn(SchedulerProvider.cpuScheduler)
                .doOnNext(EventCollector(changeBuffer))
                .debounce(1000, TimeUnit.MILLISECONDS, SchedulerProvider.cpuScheduler)
                .keepDoing {
                    if (changeBuffer.isNotEmpty()) {
                        Logs.debug("EventStore", "Persisting ${changeBuffer.size} changes in event store")
                        val changeTx = preferences.edit()
                        for (c in changeBuffer) {
                            when (c) {
                                is StoreChange.Add -> changeTx.putString(c.event.key, eventAdapter.toJson(c.event)).apply()
                                is StoreChange.Remove -> changeTx.remove(c.key)
                            }
                        }
                        changeTx.apply()
                        // Cleared only after the whole batch has been applied.
                        changeBuffer.clear()
                    }
                }
    }

    fun pullEvents(): List<MetrixEvent> {
        var needsCacheUpdate = false
        // Pending additions are appended before removals are filtered, so an event added and
        // removed since the last pull is not returned.
        var records = cachedEvents
        if (pendingEvents.isNotEmpty()) {
            records = records + pendingEvents
            pendingEvents = mutableListOf()
            needsCacheUpdate = true
        }
        if (removedKeys.isNotEmpty()) {
            records = records.filter { !removedKeys.contains(it.key) }
            removedKeys = mutableSetOf()
            needsCacheUpdate = true
        }
        // cachedEvents is replaced only when something changed.
        if (needsCacheUpdate) {
            cachedEvents = records
        }
        return records
    }

    fun increment(eventType: EventType) {
        // A type not counted yet starts at 0.
        val currentCount = counts[eventType] ?: 0
        counts[eventType] = currentCount  + 1
    }

    /**
     * Keys of events handed out by [extractEvents] whose send has not ended yet.
     */
    private val sendingKeys: MutableSet<String> = mutableSetOf()

    /**
     * Keeps the event until it is sent, on disk too when [persist] is set. Returns false, storing
     * nothing, while events are disabled in the config.
     */
    fun storeEvent(event: MetrixEvent, persist: Boolean): Boolean {
        if (!metrixConfig.config().events) return false
        pendingEvents.add(event)
        if (persist && persistEvent(event)) storedEventKeys.add(event.key)
        return true
    }

    /**
     * Takes back events restored from disk; those this run already holds are skipped.
     */
    fun storeEvents(events: List<MetrixEvent>) {
        pendingEvents.addAll(events.filter { storedEventKeys.add(it.key) })
    }

    fun getPersistedEvents(): List<MetrixEvent> = preferences.all.values.mapNotNull {
        // An entry that can't be read is logged and left out.
        runCatching { eventAdapter.fromJson(it as String) }
            .onFailure { e -> Logs.error("EventStore", "Unreadable stored event", e) }
            .getOrNull()
    }

    /**
     * Hands out the stored events that no send holds yet and marks them as being sent, until
     * [removeEvents] drops them after a successful send or [releaseEvents] frees them after a
     * failed one.
     */
    fun extractEvents(): List<MetrixEvent> = pullEvents().filter { sendingKeys.add(it.key) }

    fun releaseEvents(keys: List<String>) {
        sendingKeys.removeAll(keys)
    }

    /**
     * Drops sent events, from disk too, and counts them by type.
     */
    fun removeEvents(events: List<Pair<String, EventType>>) {
        events.forEach { (key, type) ->
            removedKeys.add(key)
            storedEventKeys.remove(key)
            sendingKeys.remove(key)
            changes.accept(StoreChange.Remove(key))
            increment(type)
        }
    }

    fun getEvents(): List<MetrixEvent> = (cachedEvents + pendingEvents).filter { it.key !in removedKeys }

    /**
     * A simple Kotlin consumer for collecting store changes.
     */
    class EventCollector(val eventBuffer: MutableList<StoreChange>) : Consumer<StoreChange> {

        override fun accept(t: StoreChange) {
            eventBuffer.add(t)
        }
    }
}
