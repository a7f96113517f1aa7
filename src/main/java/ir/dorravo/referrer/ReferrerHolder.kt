/*
 * Reads the install referrer through Google Play's install-referrer client and keeps it in
 * referrerData. The result arrives in the listener's callback. Every path accepts true on
 * MetrixLifecycle's referrerRelay: success, a non-OK code, an error, a disconnect or a failed
 * start.
 */
package ir.dorravo.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.MetrixLifecycle
import javax.inject.Inject

/**
 * The install referrer as Google Play reports it; `available` is false where it cannot be had.
 * Times are in milliseconds.
 */
data class ReferrerData(
    val available: Boolean = false,
    val ibt: Long? = null,
    val referralTime: Long? = null,
    val referrer: String? = null
)

/**
 * Captures the install referrer with Google's install-referrer client.
 */
class ReferrerHolder @Inject constructor(
    private val context: Context,
    private val lifecycle: MetrixLifecycle
) {
    /**
     * Volatile because the listener writes it from its callback while other threads read it.
     */
    @Volatile
    var referrerData = ReferrerData()

    /**
     * Whatever the outcome, the referrer relay gets its value so sending goes on.
     */
    fun capture() {
        try {
            val client = InstallReferrerClient.newBuilder(context).build()
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            val details = client.installReferrer
                            // The client reports seconds, so these are scaled to milliseconds; for
                            // example, 12 s becomes 12000 ms.
                            referrerData = ReferrerData(
                                true,
                                details.installBeginTimestampSeconds * 1000,
                                details.referrerClickTimestampSeconds * 1000,
                                details.installReferrer
                            )
                        } else {
                            // referrerData keeps its default, with available false.
                            Logs.info("Referrer", "Install referrer unavailable", "Response code" to responseCode)
                        }
                        // Reached after either branch; an exception thrown before it goes to the
                        // catch below instead.
                        client.endConnection()
                    } catch (e: Exception) {
                        Logs.error("Referrer", "Reading the install referrer failed", e)
                    }
                    // Outside the try, so the relay gets its value even when reading fails.
                    lifecycle.referrerRelay.accept(true)
                }

                override fun onInstallReferrerServiceDisconnected() {
                    // A disconnect also releases the relay, so sending does not wait on the
                    // referrer.
                    lifecycle.referrerRelay.accept(true)
                }
            })
        } catch (e: Exception) {
            Logs.error("Referrer", "Install referrer client failed", e)
            // Releases the relay when the client cannot be built or started.
            lifecycle.referrerRelay.accept(true)
        }
    }
}
