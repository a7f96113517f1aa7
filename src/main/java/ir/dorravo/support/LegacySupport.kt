package ir.dorravo.support

import javax.inject.Inject

/**
 * Held by SessionIdProvider; has no members.
 */
class LegacySupport @Inject constructor()
