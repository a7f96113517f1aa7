/*
 * Drops stamped parcels with no events, so an empty extraction sends nothing.
 */
package ir.dorravo.dispatch

import io.reactivex.rxjava3.functions.Predicate

internal object NonEmptyParcelFilter : Predicate<StampedParcel> {
    override fun test(stampedParcel: StampedParcel): Boolean {
        return stampedParcel.events.isNotEmpty()
    }
}
