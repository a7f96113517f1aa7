/*
 * Retrofit declares the SDK's HTTP calls here; each returns an RxJava Single, so nothing is sent
 * until it is subscribed. MetrixApiProvider builds the implementation with a Moshi converter and
 * an RxJava3 call adapter on the io scheduler.
 */
package ir.dorravo.api

import io.reactivex.rxjava3.core.Single
import ir.dorravo.AttributionData
import ir.dorravo.messaging.Parcel
import ir.dorravo.network.ResponseModel
import ir.dorravo.network.SDKConfigResponseModel
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface MetrixApi {

    /**
     * The path is relative, so it resolves against the Retrofit base URL; the Authorization value
     * is nullable, and Retrofit leaves out a header whose value is null.
     */
    @POST("/v3/engagement_event")
    @Headers("Content-Type: application/json")
    fun sendEngagementEvent(
        @Header("X-Application-Id") metrixLegacyId: String,
        @Header("Authorization") metrixLegacySecret: String?,
        @Header("MTX-Platform") platform: String,
        @Header("MTX-SDK-Version") sdkVersion: String,
        @Body parcel: Parcel
    ): Single<ResponseModel>

    /**
     * Absolute URLs like this one bypass the Retrofit base URL, so this and the next two calls
     * reach other hosts.
     */
    @GET("https://api.tracking-sdk.example/apps/{appId}/sdk-config-v3")
    fun fetchSdkConfig(@Path("appId") appId: String): Single<SDKConfigResponseModel>

    /**
     * Returns the raw Response rather than a parsed body, so RedirectLocationMapper can read its
     * headers.
     */
    @GET("https://tracker.tracking-sdk.example/{metrixTracker}")
    fun resolveTracker(@Path("metrixTracker") metrixTracker: String): Single<Response<ResponseBody>>

    @GET("https://api.tracking-sdk.example/analyze/attribution/{appId}/app-user-attribution-info")
    fun fetchAttribution(
        @Path("appId") appId: String,
        @Query("user-id") userId: String
    ): Single<AttributionData>

}
