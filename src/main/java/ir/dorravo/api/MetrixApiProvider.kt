/*
 * The provider is injected with time, identity and authentication holders that other classes read
 * through it. The Retrofit setup runs only when apiService is first read, and it stores its pieces
 * in HttpClientHolder so they stay reachable globally.
 */
package ir.dorravo.api

import ir.dorravo.Authentication
import ir.dorravo.UserIdentity
import ir.dorravo.support.ComponentHolder
import ir.dorravo.support.SchedulerProvider
import ir.dorravo.support.ServerTimeManager
import javax.inject.Inject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the Retrofit client and creates the [MetrixApi] lazily, on first use.
 */

internal class MetrixApiProvider
@Inject constructor(
    val timeProvider: ServerTimeManager,
    val userInfoHolder: UserIdentity,
    val authentication: Authentication
) {

    // Kotlin's lazy is synchronized by default, so concurrent first reads build one client; it
    // reads ComponentHolder.metrixComponent, so the component has to exist before apiService is
    // first used.
    private val apiServiceLazy = lazy {
        val metrixMoshi = ComponentHolder.metrixComponent.metrixMoshi()
        HttpClientHolder.builder = Retrofit.Builder()
            .baseUrl("https://analytics.tracking-sdk.example/")
            .addConverterFactory(MoshiConverterFactory.create(metrixMoshi.moshi))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(SchedulerProvider.ioScheduler))
        // The shared global builder is changed in place, so the interceptor and redirect setting
        // stay on it for the rest of the process.
        HttpClientHolder.clientBuilder.apply {
            addInterceptor(UserAgentInterceptor)
            // resolveTracker reads the redirect's Location, so redirects are not followed.
            followRedirects(false)
        }
        // The client is built only after the interceptor and redirect settings are applied, so
        // both take effect.
        HttpClientHolder.builder.client(HttpClientHolder.clientBuilder.build())
        HttpClientHolder.retrofit = HttpClientHolder.builder.build()
        HttpClientHolder.retrofit.create(MetrixApi::class.java)
    }

    val apiService: MetrixApi by apiServiceLazy
}
