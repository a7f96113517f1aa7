package ir.dorravo.utils

/**
 * The device's current connection, as the connection info stamp reports it.
 */
sealed class NetworkType(val connectionType: String) {
    /**
     * connectionType is the fixed string each case reports.
     */
    class Wifi(val bssid: String?) : NetworkType("wifi")

    class Mobile(
        val networkType: Int?,
        val networkGeneration: String?,
        val mnc: String?,
        val mcc: String?,
        val gsmCid: Int?,
        val gsmLac: Int?
    ) : NetworkType("mobile")

    /**
     * None means there is no connected network. Unknown means the state couldn't be read or the
     * transport is neither Wi-Fi nor mobile.
     */
    object None : NetworkType("none")

    object Unknown : NetworkType("unknown")
}
