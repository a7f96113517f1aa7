/*
 * Gives Moshi the Parcel adapter when it asks for the Parcel class itself.
 */
package ir.dorravo.support

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import ir.dorravo.messaging.Parcel
import java.lang.reflect.Type

internal object ParcelJsonAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        return if (type == Parcel::class.java) {
            Parcel.Adapter(moshi)
        } else {
            // Null lets Moshi try its other factories.
            null
        }
    }
}
