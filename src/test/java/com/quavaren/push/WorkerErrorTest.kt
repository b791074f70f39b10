/*
 * Tests each push worker's answer to a failed call: retry while attempts remain, and failure at
 * the limit. Only the final failure produces a reported result.
 */
package com.quavaren.push

import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.testing.TestListenableWorkerBuilder
import com.quavaren.push.model.PushWorkResult.PushAction
import com.quavaren.push.model.Subscription
import com.quavaren.push.model.SubscriptionUpdate
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test

class WorkerErrorTest : PushTest() {

    private fun run(worker: Class<out Worker>, input: Data, attempt: Int) =
        TestListenableWorkerBuilder.from(app, worker).setInputData(input).setRunAttemptCount(attempt).build().doWork()

    @Test
    fun failedCallsRetryUntilTheAttemptLimitThenFail() {
        val server = MockWebServer().also { it.start(port) }
        // Three kinds of refusal, each treated as a failure: a server error, a success with no
        // body, and a body whose success flag is false.
        val refusals = listOf(
            MockResponse().setResponseCode(500),
            MockResponse().setResponseCode(204),
            MockResponse().setBody("""{"success":false,"message":"refused"}""")
        )
        // Each worker with its input and attempt limit. A runAttemptCount below the limit retries
        // and one at the limit fails, e.g. RegisterDeviceWorker retries at 39 and fails at 40.
        val workers = listOf(
            Triple(RegisterDeviceWorker::class.java, RegisterDeviceWorker.dataForToken("token"), 40),
            Triple(UpdateSubscriptionsWorker::class.java, SubscriptionUpdate("device", listOf(Subscription(1, true))).toWorkData(), 20),
            Triple(EventWorker::class.java, EventWorker.dataForClickId(5), 20)
        )
        for ((worker, input, limit) in workers) {
            for (refusal in refusals) {
                server.enqueue(refusal)
                assertEquals(worker.simpleName, Result.retry(), run(worker, input, limit - 1))
            }
            server.enqueue(MockResponse().setResponseCode(500))
            assertEquals(worker.simpleName, Result.failure(), run(worker, input, limit))
        }
        server.enqueue(MockResponse().setResponseCode(500))
        // GetTopicsWorker is checked on its own with a 500, against a limit of 20.
        assertEquals(Result.retry(), run(GetTopicsWorker::class.java, GetTopicsWorker.data(), 19))
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(Result.failure(), run(GetTopicsWorker::class.java, GetTopicsWorker.data(), 20))

        val expected = listOf(PushAction.REGISTER, PushAction.SUBSCRIBE, PushAction.CLICK, PushAction.TOPICS)
        // Retries report nothing, and each worker's final failure reports once, in the order the
        // workers ran.
        assertEquals(expected.map { it to false }, results.map { it.action to it.success })
        server.shutdown()
    }
}
