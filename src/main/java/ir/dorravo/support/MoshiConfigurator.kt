package ir.dorravo.support

import com.squareup.moshi.Moshi

internal object MoshiConfigurator: (Moshi.Builder) -> Unit {
    override fun invoke(builder: Moshi.Builder) {
        with(builder) {
            // Registers the Parcel factory so any Moshi built with this configurator serializes
            // Parcel through Parcel.Adapter.
            add(ParcelJsonAdapterFactory)
        }
    }
}
