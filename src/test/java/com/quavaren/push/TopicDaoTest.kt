/*
 * Tests TopicDao's two transactions on the test app's Room database, each called off the main
 * thread through offMain.
 */
package com.quavaren.push

import com.quavaren.push.model.Subscription
import com.quavaren.push.model.Topic
import com.quavaren.push.model.TopicList
import org.junit.Assert.assertEquals
import org.junit.Test

class TopicDaoTest : PushTest() {

    private fun topic(id: Int, subscribed: Boolean) = Topic(id, "t$id", "Topic $id", "About $id", subscribed, null)

    @Test
    fun updateAllKeepsPendingChoicesAndUpdateSubscriptionsClearsThem() {
        val dao = jacapush.topicDao
        offMain {
            dao.updateAll(TopicList(listOf(topic(1, false), topic(2, false))))
            // Gives topic 1 a pending subscribed choice. The next list then drops topic 2 and adds
            // topic 3 with no pending choice.
            dao.update(topic(1, false).withSubscribed(true))
            dao.updateAll(TopicList(listOf(topic(1, false), topic(3, true))))
        }
        val topics = dao.getAll().values()
        await { topics.isNotEmpty() }
        assertEquals(listOf(1, 3), topics.last().map { it.topicId })
        assertEquals(true, topics.last()[0].pendingSubscribed)
        assertEquals(1, offMain { dao.getPendingCount() })

        // Confirming topic 1 sets subscribed and clears its pending choice, leaving no pending
        // rows.
        offMain { dao.updateSubscriptions(listOf(Subscription(1, true))) }
        await { topics.last()[0].pendingSubscribed == null }
        assertEquals(true, topics.last()[0].subscribed)
        assertEquals(0, offMain { dao.getPendingCount() })
    }
}
