package ir.dorravo

import ir.dorravo.storage.PreferenceStorage
import javax.inject.Inject

/**
 * The user id the server gives, kept across restarts; empty until the first answer.
 */
class UserIdentity @Inject constructor(storage: PreferenceStorage) {
    var userId by storage.createString("user_id", "")
        /**
         * Only updateUserInfo writes it, so every change goes through one place.
         */
        private set

    fun updateUserInfo(id: String) {
        userId = id
    }
}
