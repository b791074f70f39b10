/*
 * Declares the Retrofit calls the push library makes: device registration, the topic list for one
 * package and device, subscription changes and event reports. Each returns a Call for the caller
 * to run, and three of the four are answered with a PushResponse.
 */
package com.quavaren.push

import com.quavaren.push.model.DeviceRegistration
import com.quavaren.push.model.Event
import com.quavaren.push.model.PushResponse
import com.quavaren.push.model.SubscriptionUpdate
import com.quavaren.push.model.TopicList
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The push API, relative to the base URL given to [Jacapush.Builder].
 */
interface PushApi {
    @POST("devices")
    fun registerDevice(@Body registration: DeviceRegistration): Call<PushResponse>

    @GET("topics")
    fun getTopics(@Query("package_name") packageName: String, @Query("device_id") deviceId: String): Call<TopicList>

    @POST("subscriptions")
    fun updateSubscriptions(@Body update: SubscriptionUpdate): Call<PushResponse>

    @POST("events")
    fun logEvent(@Body event: Event): Call<PushResponse>
}
