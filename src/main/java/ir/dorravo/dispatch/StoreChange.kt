package ir.dorravo.dispatch

/**
 * A change to the event store, waiting to be written to storage.
 */
sealed class StoreChange {
    /**
     * Add holds the whole event; Remove needs only its key.
     */
    class Add(val event: MetrixEvent) : StoreChange()
    class Remove(val key: String) : StoreChange()
}
