/*
 * Tests updating topic subscriptions through Jacapush. Local topics change at once as pending
 * choices and become confirmed only after the server has accepted them.
 */
package com.quavaren.push

import com.quavaren.push.model.PushWorkResult.PushAction
import com.quavaren.push.model.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionsTest : PushTest() {

    @Test
    fun changedTopicsArePendingUntilTheServerConfirmsThem() {
        val server = startServer()
        val topics = jacapush.getTopics().values()
        runWorkUntil { topics.lastOrNull()?.size == 3 }
        val status = jacapush.subscriptionStatus.values()
        // Flips every topic except weather. With the topics in stubs/topics.json subscribed as
        // [true, true, false], this sends topic 1 as false and topic 3 as true.
        val changed = topics.last().filter { it.name != "weather" }.map { it.withSubscribed(!it.isSubscribed) }

        jacapush.updateSubscriptions(app, changed)
        // await runs no work here: the list already shows the new choices, while two of them are
        // still pending.
        await { topics.last().map { it.isSubscribed } == listOf(false, true, true) }
        assertEquals(2, offMain { jacapush.topicDao.getPendingCount() })

        runWorkUntil { status.lastOrNull() == Status.IDLE && topics.last().all { it.pendingSubscribed == null } }
        assertEquals(listOf(false, true, true), topics.last().map { it.subscribed })
        assertEquals(mapOf(1 to false, 3 to true), server.subscriptions[jacapush.deviceId])
        assertTrue(results.any { it.action == PushAction.SUBSCRIBE && it.success })
    }

    @Test
    fun anEmptyListSendsNothing() {
        jacapush.updateSubscriptions(app, emptyList())
        // An empty change queues no work at all.
        assertTrue(workManager.getWorkInfosForUniqueWork("com.quavaren.push.SUBSCRIPTION_WORK").get().isEmpty())
    }
}
