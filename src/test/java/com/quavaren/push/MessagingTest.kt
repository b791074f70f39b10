/*
 * Tests incoming push messages from receipt to tap. Each test feeds a data map to MessagingService
 * as Firebase would. It then checks the notifications Robolectric records, the events the server
 * from startServer receives, and the intents started along the way. Queued work runs only inside
 * runWorkUntil, so checks made before it see only what receiving did at once.
 */
package com.quavaren.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.quavaren.push.model.Message
import com.xmidwestfamilybroadcasting.x1049thex.MainActivity
import com.xmidwestfamilybroadcasting.x1049thex.R
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagingTest : PushTest() {

    private val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Creates a fresh service for each message and calls onMessageReceived directly; the pairs
     * become the message data.
     */
    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.buildService(MessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage("sender", "fcm-1", null, mapOf(*data)))

    @Before
    fun allowNotifications() {
        // Grants the notification permission before each test, so the permission plays no part in
        // whether a notification shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun receivedMessageIsReportedAndShown() {
        val server = startServer()
        receive("message_id" to "7", "body" to "Hello")
        val notification = notifications.single()
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.push_notification_channel_id), notification.channelId)
        // The Received event goes out through queued work, so it arrives only once work runs,
        // after the notification was already posted.
        runWorkUntil { server.events.isNotEmpty() }
        assertEquals("Received", server.events.single().event)
        assertEquals(7, server.events.single().messageId)
        assertEquals(jacapush.deviceId, server.events.single().deviceId)
    }

    @Test
    fun mediaMessageShowsOneNotificationWithThePicture() {
        // Picasso's get() throws on the main thread: the picture shows only if the worker runs off it.
        val images = MockWebServer()
        images.enqueue(MockResponse().setBody(Buffer().write(File("src/main/res/drawable/ic_launcher.png").readBytes())))
        receive("message_id" to "8", "body" to "Look", "media_url" to images.url("/picture.png").toString())
        // With a media_url nothing shows at once: the notification waits for the worker.
        assertTrue(notifications.isEmpty())
        runWorkUntil { notifications.isNotEmpty() }
        assertEquals("Look", notifications.single().extras.getString(Notification.EXTRA_TEXT))
        // The picture is the launcher icon served by images, so its presence means the download
        // worked.
        assertNotNull(notifications.single().extras.get(Notification.EXTRA_PICTURE))
        images.shutdown()
    }

    @Test
    fun disabledPushShowsNothingButStillReportsTheMessage() {
        val server = startServer()
        jacapush.setEnabled(false)
        assertFalse(jacapush.isEnabled)
        receive("message_id" to "1", "body" to "Quiet")
        // Waiting for the event shows the message was handled, so an empty list means the
        // notification was suppressed rather than not yet posted.
        runWorkUntil { server.events.isNotEmpty() }
        assertTrue(notifications.isEmpty())

        jacapush.setEnabled(true)
        assertTrue(jacapush.isEnabled)
        receive("message_id" to "2", "body" to "Loud")
        // The message received while push is enabled shows at once, with no work run.
        assertEquals(1, notifications.size)
    }

    @Test
    fun messageHandlerDecidesWhetherTheDefaultNotificationShows() {
        var handled = true
        val seen = mutableListOf<Message>()
        // Returning true claims the message and suppresses the default notification; false lets it
        // show.
        jacapush.messageHandler = object : Jacapush.MessageHandler {
            override fun onMessageReceived(message: Message) = handled.also { seen.add(message) }
        }
        receive("message_id" to "3", "body" to "Mine", "link_url" to "https://example.org/3")
        assertTrue(notifications.isEmpty())
        assertEquals("https://example.org/3", seen.single().linkUrl)

        handled = false
        receive("message_id" to "4", "body" to "Yours")
        assertEquals(1, notifications.size)
    }

    @Test
    fun messagesWithoutBodyOrNumericIdAreDropped() {
        // Each message lacks something: a body, a numeric ID, or an ID at all.
        receive("message_id" to "5")
        receive("message_id" to "five", "body" to "Bad id")
        receive("body" to "No id")
        assertTrue(notifications.isEmpty())
        // WorkManager tags work with its worker's class name, so this shows that no EventWorker
        // was even queued.
        assertTrue(workManager.getWorkInfosByTag(EventWorker::class.java.name).get().isEmpty())
    }

    @Test
    fun tapReportsTheClickAndOpensTheAppWhichOpensTheLink() {
        val server = startServer()
        receive("message_id" to "9", "body" to "Tap me", "link_url" to "https://example.org/9")
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        val notificationActivity = Robolectric.buildActivity(NotificationActivity::class.java, tap).create().get()
        // NotificationActivity starts MainActivity and finishes itself in the same onCreate.
        assertTrue(notificationActivity.isFinishing)
        val launch = shadowOf(notificationActivity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // The click is reported by queued work as a Clicked event for message 9.
        runWorkUntil { server.events.any { it.event == "Clicked" } }
        assertEquals(9, server.events.single { it.event == "Clicked" }.messageId)

        // The started intent carries the message, so MainActivity's handleIntent call opens the
        // link as an ACTION_VIEW.
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/9", view.dataString)
    }

    @Test
    fun handleIntentOpensOnlyAMessagesLink() {
        val opened = mutableListOf<String>()
        val handler = object : Jacapush.PushLinkHandler {
            override fun openPushLink(uri: String) {
                opened.add(uri)
            }
        }
        fun intent(link: String?) = Intent().putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", Message(1, "Body", link, null))
        // handleIntent returns true only when it opened a link: not for a message without one, nor
        // for an intent without a message.
        assertTrue(jacapush.handleIntent(intent("https://example.org/1"), handler))
        assertFalse(jacapush.handleIntent(intent(null), handler))
        assertFalse(jacapush.handleIntent(Intent(), handler))
        assertEquals(listOf("https://example.org/1"), opened)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent(null)).create().get()
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
