/*
 * Sets the User-Agent header on every outgoing request from the JVM http.agent property, replacing
 * any value already there.
 */
package ir.dorravo.api

import ir.dorravo.support.stripNonAscii
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds system property's user agent to requests
 */
internal object UserAgentInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
        var userAgent = System.getProperty("http.agent")
        userAgent = userAgent?.let { stripNonAscii(it) }
        // A null property, or an empty string after stripNonAscii, falls back to the fixed
        // Android-Agent value.
        return chain.proceed(
            builder.header(
                "User-Agent",
                if (userAgent != null && userAgent.isNotEmpty()) userAgent else "Android-Agent"
            )
                .build()
        )
    }
}
