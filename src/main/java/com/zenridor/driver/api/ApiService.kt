/*
 * Declares the driver HTTP API as a Retrofit interface whose implementation ApiClient.getService
 * builds against a per-company base URL, and the relative paths here resolve against it. Every
 * call suspends and returns a Response, so non-2xx replies arrive as values whose status the
 * caller must check, while network failures still throw. All calls except login and appUpdate send
 * the caller's token string unchanged as the Authorization header value.
 */
package com.zenridor.driver.api

import com.zenridor.driver.api.models.AppUpdate
import com.zenridor.driver.api.models.LoadsResponse
import com.zenridor.driver.api.models.LocationBatch
import com.zenridor.driver.api.models.LocationBatchResponse
import com.zenridor.driver.api.models.LoginRequest
import com.zenridor.driver.api.models.LoginResponse
import com.zenridor.driver.api.models.NotificationsResponse
import com.zenridor.driver.api.models.PushTokenRequest
import com.zenridor.driver.api.models.StatusUpdateRequest
import com.zenridor.driver.api.models.StatusUpdateResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * Each method maps to one endpoint, and the relative paths must not start with a slash, or
 * Retrofit would drop any path segment of the base URL.
 */
interface ApiService {

    /**
     * This is the only call with neither an Authorization header nor an absolute URL, and the Gson
     * converter serializes the request as the JSON body.
     */
    @POST("api/driver/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Response.body() is null whenever the response is unsuccessful, so callers must check
     * isSuccessful first.
     */
    @GET("api/driver/loads")
    suspend fun getLoads(@Header("Authorization") token: String): Response<LoadsResponse>

    /**
     * The {id} segment is filled from loadId, so 42 gives api/driver/loads/42/status.
     */
    @PUT("api/driver/loads/{id}/status")
    suspend fun updateLoadStatus(
        @Header("Authorization") token: String,
        @Path("id") loadId: Int,
        @Body request: StatusUpdateRequest
    ): Response<StatusUpdateResponse>

    /**
     * Sends a multipart form where the text fields are RequestBody parts named by their
     * annotation, while photo and signature carry their own part names and file data. Retrofit
     * leaves out any part passed as null, so only recipient_name is always sent.
     */
    @POST("api/driver/loads/{id}/pod")
    @Multipart
    suspend fun submitProofOfDelivery(
        @Header("Authorization") token: String,
        @Path("id") loadId: Int,
        @Part("recipient_name") recipientName: RequestBody,
        @Part("notes") notes: RequestBody?,
        @Part("lat") lat: RequestBody?,
        @Part("lng") lng: RequestBody?,
        @Part photo: MultipartBody.Part?,
        @Part signature: MultipartBody.Part?
    ): Response<StatusUpdateResponse>

    /** Send a GPS trail for a load. */
    @POST("api/driver/loads/{id}/locations")
    suspend fun sendLocations(
        @Header("Authorization") token: String,
        @Path("id") loadId: Int,
        @Body batch: LocationBatch
    ): Response<LocationBatchResponse>

    /** Driver's notification inbox. */
    @GET("api/driver/notifications")
    suspend fun getNotifications(
        @Header("Authorization") token: String
    ): Response<NotificationsResponse>

    /** Mark a single notification as read. */
    @POST("api/driver/notifications/{id}/read")
    suspend fun markNotificationRead(
        @Header("Authorization") token: String,
        @Path("id") notificationId: Int
    ): Response<Unit>

    /** Mark all of the driver's notifications as read. */
    @POST("api/driver/notifications/read-all")
    suspend fun readAllNotifications(
        @Header("Authorization") token: String
    ): Response<Unit>

    /** Register the app's push token with the server. */
    @POST("api/driver/push-token")
    suspend fun savePushToken(
        @Header("Authorization") token: String,
        @Body request: PushTokenRequest
    ): Response<Unit>

    /** Log the driver out on the server. */
    @POST("api/driver/logout")
    suspend fun logout(
        @Header("Authorization") token: String
    ): Response<Unit>

    /**
     * Native auto-update manifest, fetched from the absolute [url].
     */
    @GET
    suspend fun appUpdate(@Url url: String): Response<AppUpdate>
}
