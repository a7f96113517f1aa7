/*
 * Stamps parcels with the current user id taken from UserIdentity.
 */
package ir.dorravo.stamps.collectors

import ir.dorravo.di.ComponentBase
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.support.ComponentHolder

internal class UserInfoCollector : LazyMapStamp() {
    lateinit var metrix: ComponentBase

    override val stampType = ParcelStampType.USER_INFO_STAMP

    override fun collect(): Map<String, Any?> {
        metrix = ComponentHolder.metrixComponent
        // An empty id becomes null, so the map always has a userId key, either null or non-empty.
        val userId = metrix.userIdentity.userId.takeIf { it.isNotEmpty() }

        return mapOf("userId" to userId)
    }
}
