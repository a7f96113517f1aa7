package ir.dorravo

import java.security.MessageDigest

/**
 * Signs parcels with the app's secret, when the app has one.
 */
class Authentication(val appSecret: Secret? = null) {
    data class Secret(val id: String, val value: String)

    val isSigned: Boolean
        get() = appSecret != null

    /**
     * Throws when the app has no secret; call it only when isSigned is true.
     */
    fun secret(): Secret = appSecret!!

    /**
     * Lowercase hex SHA-256 of the timestamp, the secret and the device info, the last as its
     * entries sorted by key, `key=value` joined with `&`, a nested map as `{...}`.
     */
    fun generateSignature(deviceInfo: Map<String, Any>, timestamp: Long): String {
        // Example: timestamp 1000, secret value "s" and device info {b=2, a=1} give the text
        // "1000sa=1&b=2".
        val text = timestamp.toString() + secret().value + canonical(deviceInfo)
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Keys are sorted by their string form, so the map's own order never changes the signature.
     */
    private fun canonical(map: Map<*, *>): String = map.entries.sortedBy { it.key.toString() }
        .joinToString("&") { (key, value) -> "$key=" + if (value is Map<*, *>) "{${canonical(value)}}" else value.toString() }
}
