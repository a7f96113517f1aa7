package ir.dorravo.support

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import ir.dorravo.dispatch.MetrixEvent
import ir.dorravo.messaging.CustomEvent
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.Revenue
import ir.dorravo.messaging.SessionStartEvent
import ir.dorravo.messaging.SessionStopEvent
import ir.dorravo.messaging.SystemEvent

internal object MoshiConfigurator: (Moshi.Builder) -> Unit {
    override fun invoke(builder: Moshi.Builder) {
        with(builder) {
            // Registers the Parcel factory so any Moshi built with this configurator serializes
            // Parcel through Parcel.Adapter.
            add(ParcelJsonAdapterFactory)
            // Stored events are read back as their own classes, told apart by an "eventType"
            // label (the events' own "type" key would be written twice).
            add(
                PolymorphicJsonAdapterFactory.of(MetrixEvent::class.java, "eventType")
                    .withSubtype(SessionStartEvent::class.java, EventType.SESSION_START.name)
                    .withSubtype(SessionStopEvent::class.java, EventType.SESSION_STOP.name)
                    .withSubtype(CustomEvent::class.java, EventType.CUSTOM_EVENT.name)
                    .withSubtype(Revenue::class.java, EventType.REVENUE.name)
                    .withSubtype(SystemEvent::class.java, EventType.SYSTEM.name)
            )
        }
    }
}
