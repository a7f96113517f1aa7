package ir.dorravo

import ir.dorravo.api.MetrixApiProvider
import ir.dorravo.api.RedirectLocationMapper
import ir.dorravo.storage.PreferenceStorage
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.ComponentHolder
import ir.dorravo.support.SchedulerProvider
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

/**
 * Holds the user's attribution (kept across restarts) and resolves tracker links.
 */
class AttributionComponent @Inject internal constructor(
    private val provider: MetrixApiProvider,
    storage: PreferenceStorage
) {
    /**
     * Persisted under "attribution_data"; the default AttributionData, with every field null,
     * stands until a fetch has been stored.
     */
    private var stored by storage.createObject("attribution_data", AttributionData(), AttributionData::class.java)

    /**
     * Volatile because the fetch writes it on the cpu scheduler while callers read it from any
     * thread.
     */
    @Volatile
    private var current = stored
    /**
     * Never reset, so there is at most one fetch per instance; a failed fetch is not tried again
     * in this run.
     */
    private val requested = AtomicBoolean(false)

    /**
     * The attribution known so far. Once the server has given a user id, the first read of a run
     * fetches it; later parcels carry the answer.
     */
    fun attributionData(): AttributionData {
        val userId = provider.userInfoHolder.userId
        // With no user id yet nothing is fetched and the flag stays clear, so a later call can
        // still fetch.
        if (userId.isNotEmpty() && requested.compareAndSet(false, true)) {
            provider.apiService.fetchAttribution(ComponentHolder.appId, userId)
                .observeOn(SchedulerProvider.cpuScheduler)
                .subscribe({
                    current = it
                    stored = it
                }, { Logs.error("Attribution", "Fetching attribution failed", it) })
        }
        // Returns at once; a fetch started by this call shows only in later calls.
        return current
    }

    /**
     * Gives [callback] the Location that [tracker]'s link redirects to, null if none.
     */
    fun resolveTracker(tracker: String, callback: (String?) -> Unit) {
        provider.apiService.resolveTracker(tracker)
            .map(RedirectLocationMapper)
            .observeOn(SchedulerProvider.cpuScheduler)
            .subscribe({ callback(it.value) }, {
                // The callback still runs on error, with null, so the caller always hears back.
                Logs.error("Attribution", "Resolving tracker failed", it)
                callback(null)
            })
    }
}
