/*
 * Persists the current session id, whose default comes from RandomIdGenerator.randomString(16),
 * and the session number, which defaults to 0. SessionEndAction replaces the id and increments the
 * number.
 */
package ir.dorravo.sessionmanager

import ir.dorravo.storage.PreferenceStorage
import ir.dorravo.storage.RandomIdGenerator
import ir.dorravo.support.LegacySupport
import javax.inject.Inject

class SessionIdProvider @Inject constructor(
    val legacySupport: LegacySupport,
    metrixStorage: PreferenceStorage
) {

    var sessionId by metrixStorage.createString(
        "user_session_id",
        RandomIdGenerator.randomString(16)
    )

    var sessionNumber by metrixStorage.createInt(
        "user_session_number",
        0
    )

}
