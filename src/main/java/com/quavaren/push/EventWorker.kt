/*
 * Reports a receive or click event for a push message to the server from a WorkManager job. The
 * job keeps retrying until the request succeeds or the attempt count reaches 20. Callers build the
 * input with dataForReceiveId or dataForClickId, which store the push id, a click flag and the
 * time the data was built. doWork reads those keys back, picks the action type and event from the
 * flag, and sends the event through jacapush.pushApi.logEvent. On success, or on the final
 * failure, it passes a PushWorkResult to logPushWorkResult.
 */
package com.quavaren.push

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.Event
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.PushWorkResult.PushAction
import java.io.IOException

class EventWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        // When the ID key is absent, -1 comes back, and any work carrying -1 ends as success so it
        // is never retried; an explicit id of -1 is skipped the same way.
        val pushId = inputData.getInt(ID, -1)

        if (pushId == -1) {
            return Result.success()
        }

        val jacapush = Jacapush.getInstance()

        val type: PushAction
        val event: Event
        // name used in the log messages
        val name: String
        // If the CLICK key is absent, it reads as false, so the event is reported as a receive.
        if (inputData.getBoolean(CLICK, false)) {
            type = PushAction.CLICK
            event = Event.newClicked(pushId, jacapush.deviceId)
            name = "click"
        } else {
            type = PushAction.RECEIVE
            event = Event.newReceived(pushId, jacapush.deviceId)
            name = "receive"
        }

        // runAttemptCount is read once so that the log line and either PushWorkResult carry the
        // same value.
        val runAttemptCount = runAttemptCount
        Log.d(
            "Jacapush",
            (if (type == PushAction.CLICK) "clicked" else name) + " event (" + runAttemptCount + "): " + event
        )

        // This is the time the input data was built, not when this run started, and it is 0 if the
        // key is missing.
        val enqueueTimestamp = inputData.getLong(ENQUEUE_TIMESTAMP, 0)

        val call = jacapush.pushApi.logEvent(event)
        try {
            // execute() blocks, which is acceptable here because Worker.doWork runs off the main
            // thread.
            val response = call.execute()
            // A successful HTTP status is not enough: the body must be present and report
            // isSuccess. Every other outcome falls through to the retry decision below.
            if (response.isSuccessful) {
                val pushResponse = response.body()
                if (pushResponse != null) {
                    if (pushResponse.isSuccess) {
                        Log.d("Jacapush", name + " event success")
                        jacapush.logPushWorkResult(
                            PushWorkResult(type, true, runAttemptCount, enqueueTimestamp)
                        )
                        return Result.success()
                    } else {
                        Log.w("Jacapush", name + " event failed: " + pushResponse.message)
                    }
                } else {
                    Log.w("Jacapush", name + " event missing body")
                }
            } else {
                Log.w(
                    "Jacapush",
                    name + " event failed: " + response.code() + " " + response.message()
                )
            }
        } catch (e: IOException) {
            // Only IOException is caught here, and any other exception leaves doWork.
            Log.w("Jacapush", name + " event failed", e)
        }

        // Attempt counts 0 through 19 return retry. The run with count 20 records a failed
        // PushWorkResult and stops, allowing at most 21 requests.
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
        /**
         * These keys are shared by the builders below and doWork, so both sides must use the same
         * strings.
         */
        private const val ID = "ID"
        private const val CLICK = "CLICK"
        private const val ENQUEUE_TIMESTAMP = "ENQUEUE_TIMESTAMP"

        @JvmStatic
        fun dataForReceiveId(id: Int): Data {
            return Data.Builder()
                .putInt(ID, id)
                .putBoolean(CLICK, false)
                .putLong(ENQUEUE_TIMESTAMP, System.currentTimeMillis())
                .build()
        }

        @JvmStatic
        fun dataForClickId(id: Int): Data {
            return Data.Builder()
                .putInt(ID, id)
                .putBoolean(CLICK, true)
                .putLong(ENQUEUE_TIMESTAMP, System.currentTimeMillis())
                .build()
        }
    }
}
