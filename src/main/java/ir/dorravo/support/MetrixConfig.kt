package ir.dorravo.support

import ir.dorravo.api.MetrixApiProvider
import ir.dorravo.api.SdkConfigConsumer
import ir.dorravo.api.SdkConfigExtractor
import ir.dorravo.api.SdkConfigModel
import ir.dorravo.storage.PreferenceStorage
import ir.dorravo.storage.log.Logs
import javax.inject.Inject

/**
 * Holds the SDK config: the last one served (kept across restarts), else the defaults.
 */
class MetrixConfig @Inject internal constructor(
    private val provider: MetrixApiProvider,
    private val lifecycle: MetrixLifecycle,
    storage: PreferenceStorage
) {
    /**
     * Persisted under the key "sdk_config". When nothing is stored, a default SdkConfigModel is
     * used.
     */
    private var stored by storage.createObject("sdk_config", SdkConfigModel(), SdkConfigModel::class.java)

    /**
     * Volatile because the cpu thread writes it while any thread may call config().
     */
    @Volatile
    private var current = stored

    fun config(): SdkConfigModel = current

    /**
     * Fetches the config and keeps it, then signals the config update. A failed fetch keeps the
     * last config and signals as well, so sending is not held back for good.
     */
    fun fetchConfig() {
        // Relies on ComponentHolder.appId being set already.
        provider.apiService.fetchSdkConfig(ComponentHolder.appId)
            .doOnSuccess(SdkConfigConsumer(provider))
            // An answer without a config keeps the current one.
            .map { SdkConfigExtractor.apply(it) ?: current }
            .observeOn(SchedulerProvider.cpuScheduler)
            .subscribe({
                // The in-memory copy is set first, so config() returns the new values at once.
                current = it
                stored = it
                // Signalled only after the config is in place, so anything waiting on it reads the
                // new values.
                lifecycle.configUpdated()
            }, {
                Logs.error("Config", "Fetching the SDK config failed", it)
                lifecycle.configUpdated()
            })
    }
}
