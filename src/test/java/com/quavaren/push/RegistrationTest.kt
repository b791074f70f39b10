/*
 * Tests that the app's start registers the Firebase token with the push API and records it, and
 * that a new token reaching MessagingService is registered again.
 */
package com.quavaren.push

import com.google.firebase.messaging.FirebaseMessaging
import com.quavaren.push.model.PushWorkResult.PushAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class RegistrationTest : PushTest() {

    @Test
    fun startRegistersTheTokenThenFetchesTopics() {
        val server = startServer()
        // The test makes no call, yet two results are expected: the registration, then the topic
        // fetch that follows it, in that order.
        runWorkUntil { results.size == 2 }
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, server.devices[jacapush.deviceId]!!.token)
        assertEquals(app.packageName, server.devices[jacapush.deviceId]!!.packageName)
        // The registered token is also kept in shared preferences under REGISTERED_TOKEN.
        assertEquals(token, jacapush.sharedPreferences.getString("REGISTERED_TOKEN", null))
        assertEquals(listOf(PushAction.REGISTER to true, PushAction.TOPICS to true), results.map { it.action to it.success })
    }

    @Test
    fun newTokenIsRegistered() {
        val server = startServer()
        runWorkUntil { server.devices.isNotEmpty() }
        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("new-token")
        runWorkUntil { jacapush.sharedPreferences.getString("REGISTERED_TOKEN", null) == "new-token" }
        assertEquals("new-token", server.devices[jacapush.deviceId]!!.token)
    }
}
