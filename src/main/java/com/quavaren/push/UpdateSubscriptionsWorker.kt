/*
 * Sends a subscription change to the server and, once the server confirms it, applies the same
 * subscriptions to the local topic store. The input is decoded by SubscriptionUpdate.fromWorkData.
 * The enqueue time is read with a literal key that must match whatever wrote the data. Results are
 * logged as PushWorkResult with type SUBSCRIBE, and failed requests retry until attempt count 20.
 */
package com.quavaren.push

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.PushWorkResult.PushAction
import com.quavaren.push.model.SubscriptionUpdate
import java.io.IOException

class UpdateSubscriptionsWorker(
    context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        val update = SubscriptionUpdate.fromWorkData(inputData)

        // An empty device id ends the job as success with no request or retry.
        if (update.deviceId.isEmpty()) {
            return Result.success()
        }

        val jacapush: Jacapush = Jacapush.getInstance()
        val runAttemptCount = runAttemptCount
        // When the key is missing, the value is 0, and it is passed through unchanged to
        // PushWorkResult.
        val enqueueTimestamp = inputData.getLong("ENQUEUE_TIMESTAMP", 0)

        val type: PushAction = PushAction.SUBSCRIBE
        Log.d("Jacapush", "callUpdateSubscriptions (" + runAttemptCount + "): " + update)

        val call = jacapush.pushApi.updateSubscriptions(update)
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val pushResponse = response.body()
                if (pushResponse != null) {
                    if (pushResponse.isSuccess) {
                        Log.d("Jacapush", "subscriptions update success")

                        // Local subscriptions change only after the server confirms the update, so
                        // failed or retried attempts leave the stored subscriptions as they were.
                        jacapush.topicDao.updateSubscriptions(update.subscriptions)
                        jacapush.maybeUpdateTopicSyncTime()
                        jacapush.logPushWorkResult(
                            PushWorkResult(type, true, runAttemptCount, enqueueTimestamp)
                        )
                        return Result.success()
                    } else {
                        Log.w("Jacapush", "subscription update failed: " + pushResponse.message)
                    }
                } else {
                    Log.w("Jacapush", "subscription update missing body")
                }
            } else {
                Log.w(
                    "Jacapush",
                    "subscription update failed: " + response.code() + " " + response.message()
                )
            }
        } catch (e: IOException) {
            Log.w("Jacapush", "subscription update failed", e)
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
}
