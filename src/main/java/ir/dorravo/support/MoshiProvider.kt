/*
 * Builds one Moshi instance per provider and hands out adapters from it. MoshiConfigurator is
 * handed the builder before the time and Kotlin reflection factories are added, and Moshi tries
 * factories in the order they were added.
 */
package ir.dorravo.support

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ir.dorravo.utils.TimeAdapterFactory
import java.lang.reflect.Type
import javax.inject.Inject

class MoshiProvider @Inject constructor() {
    val moshi: Moshi = Moshi.Builder().let { builder ->
        MoshiConfigurator(builder)
        builder.add(TimeAdapterFactory).add(KotlinJsonAdapterFactory()).build()
    }

    fun <T> adapter(c: Class<T>): JsonAdapter<T> = moshi.adapter(c)

    fun <T> adapter(type: Type): JsonAdapter<T> = moshi.adapter(type)
}
