/*
 * Tests fetching topics into storage and the LOADING, IDLE and ERROR states that topicStatus
 * reports along the way.
 */
package com.quavaren.push

import com.quavaren.push.model.Status
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test

class TopicsTest : PushTest() {

    @Test
    fun getTopicsFetchesAndStoresTheServersTopics() {
        startServer()
        val status = jacapush.topicStatus.values()
        val lastSync = jacapush.lastTopicSync.values()
        val topics = jacapush.getTopics().values()
        // Waits for all three: the stored topics, a sync time, and the status back at IDLE.
        runWorkUntil { topics.lastOrNull()?.size == 3 && lastSync.isNotEmpty() && status.last() == Status.IDLE }
        assertEquals(listOf("news", "weather", "contests"), topics.last().map { it.name })
        assertEquals(listOf(true, true, false), topics.last().map { it.isSubscribed })
    }

    @Test
    fun topicStatusIsLoadingWhileTheFetchRunsThenIdleAndASecondCallKeepsIt() {
        // A MockWebServer on the app's configured port answers every request with the topic list
        // after a 300 ms delay, long enough to call getTopics again during the fetch.
        val slowServer = MockWebServer().also { it.start(port) }
        slowServer.setDispatcher(QueueDispatcher().apply {
            setFailFast(MockResponse().setBody(File("stubs/topics.json").readText()).setBodyDelay(300, TimeUnit.MILLISECONDS))
        })
        val status = jacapush.topicStatus.values()
        jacapush.getTopics()
        runWorkUntil { status.lastOrNull() == Status.LOADING }
        // Calling again while the fetch runs leaves that fetch to finish.
        jacapush.getTopics()
        runWorkUntil { status.lastOrNull() == Status.IDLE && workManager.getWorkInfosForUniqueWork("com.quavaren.push.GET_TOPICS").get().all { it.state.isFinished } }
        slowServer.shutdown()
        val paths = List(slowServer.requestCount) { slowServer.takeRequest().path }
        // Only one topics request reached the server, so the second getTopics started no new
        // fetch.
        assertEquals(1, paths.count { it.contains("topics") })
    }

    @Test
    fun topicStatusIsErrorOnceTheServerKeepsRefusing() {
        // A wrong client secret makes the server refuse each call, so the retries end in ERROR and
        // nothing is stored.
        startServer(clientSecret = "another-secret")
        val status = jacapush.topicStatus.values()
        jacapush.getTopics()
        runWorkUntil { status.lastOrNull() == Status.ERROR }
        assertEquals(0, offMain { jacapush.topicDao.getCount() })
    }
}
