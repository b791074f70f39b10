package com.quavaren.push

import com.quavaren.push.model.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TopicsTest : PushTest() {

    @Test
    fun getTopicsFetchesAndStoresTheServersTopics() {
        startServer()
        val status = jacapush.topicStatus.values()
        val lastSync = jacapush.lastTopicSync.values()
        val topics = jacapush.getTopics().values()
        runWorkUntil { topics.lastOrNull()?.size == 3 && lastSync.isNotEmpty() && status.last() == Status.IDLE }
        assertEquals(listOf("news", "weather", "contests"), topics.last().map { it.name })
        assertEquals(listOf(true, true, false), topics.last().map { it.isSubscribed })
        assertTrue(status.toString(), status.contains(Status.LOADING))
    }

    @Test
    fun topicStatusIsErrorOnceTheServerKeepsRefusing() {
        startServer(clientSecret = "another-secret")
        val status = jacapush.topicStatus.values()
        jacapush.getTopics()
        runWorkUntil { status.lastOrNull() == Status.ERROR }
        assertEquals(0, offMain { jacapush.topicDao.getCount() })
    }
}
