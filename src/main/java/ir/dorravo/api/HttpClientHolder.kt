/*
 * Global OkHttp builder plus lateinit Retrofit builder and instance, assigned by
 * MetrixApiProvider.
 */
package ir.dorravo.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit

internal object HttpClientHolder {
    val clientBuilder = OkHttpClient.Builder()
    lateinit var builder: Retrofit.Builder
    lateinit var retrofit: Retrofit
}
