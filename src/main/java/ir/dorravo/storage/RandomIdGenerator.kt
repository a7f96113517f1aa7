/*
 * Builds random ids of lowercase letters and digits, each character drawn independently from
 * SecureRandom.
 */
package ir.dorravo.storage

import java.security.SecureRandom

object RandomIdGenerator {
    private const val CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
    private val random = SecureRandom()

    fun randomString(length: Int): String =
        String(CharArray(length) { CHARS[random.nextInt(CHARS.length)] })
}
