/*
 * Fetches the topic list for this app and device from the server and writes it through
 * jacapush.topicDao. After a successful fetch it updates the sync time and logs a PushWorkResult.
 * A failed request is retried until attempt count 20, when a failed result is logged. Unlike the
 * other workers, any successful HTTP status counts as success, even when the body is null or has
 * no topics.
 */
package com.quavaren.push

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.PushWorkResult.PushAction
import com.quavaren.push.model.TopicList
import java.io.IOException
import java.util.Collections

class GetTopicsWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        val jacapush = Jacapush.getInstance()
        val runAttemptCount = runAttemptCount
        val enqueueTimestamp = inputData.getLong(ENQUEUE_TIMESTAMP, 0)

        val type: PushAction = PushAction.TOPICS
        Log.d("Jacapush", "get topics (" + runAttemptCount + ")")


        val call = jacapush.pushApi.getTopics(jacapush.packageName, jacapush.deviceId)
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                // A null body, or one where hasTopics() is false, is replaced with an empty
                // TopicList. This lets the size log, updateAll and the timestamp steps run the
                // same way for every successful response.
                var topicList = response.body()
                if (topicList == null) {
                    Log.w("Jacapush", "getTopics returned null")
                    topicList = TopicList(Collections.emptyList())
                } else if (!topicList.hasTopics()) {
                    Log.w("Jacapush", "getTopics internal null")
                    topicList = TopicList(Collections.emptyList())
                }

                Log.d("Jacapush", "updating topics: " + topicList.size())

                // The fetch time is recorded on every successful response, including empty ones.
                jacapush.topicTimestamp = System.currentTimeMillis()
                jacapush.topicDao.updateAll(topicList)
                jacapush.maybeUpdateTopicSyncTime()
                jacapush.logPushWorkResult(
                    PushWorkResult(type, true, runAttemptCount, enqueueTimestamp)
                )
                return Result.success()
            } else {
                Log.w(
                    "Jacapush",
                    "get topics failed: " + response.code() + " " + response.message()
                )
            }
        } catch (e: IOException) {
            Log.w("Jacapush", "get topics failed", e)
        }

        // Attempt counts 0 through 19 retry, and count 20 logs failure and ends the work, allowing
        // at most 21 requests.
        return if (runAttemptCount >= 20) {
            jacapush.logPushWorkResult(
                PushWorkResult(type, false, runAttemptCount, enqueueTimestamp)
            )
            Result.failure()
        } else {
            Result.retry()
        }
    }

    companion object {
        private const val ENQUEUE_TIMESTAMP = "ENQUEUE_TIMESTAMP"

        @JvmStatic
        fun data(): Data {
            return Data.Builder()
                .putLong(ENQUEUE_TIMESTAMP, System.currentTimeMillis())
                .build()
        }
    }
}
