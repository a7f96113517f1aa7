package ir.dorravo.stubs

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stand-in for the network's name resolution: sends every request to [server] on loopback,
 * keeping its path and query. Add it to the SDK's OkHttp client builder before the first call.
 */
class StubRouting(private val server: StubServer) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Unlike name resolution, this also rewrites the scheme to http and replaces the port.
        val url = request.url.newBuilder().scheme("http").host(server.host).port(server.port)
        return chain.proceed(request.newBuilder().url(url.build()).build())
    }
}
