package com.quavaren.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.Message

/**
 * Shows a notification whose message has a media URL. Picasso's get() must run off the main
 * thread, as a worker does.
 */
class NotificationWithMediaWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        val message = Message(
            inputData.getInt("MESSAGE_ID", -1),
            inputData.getString("MESSAGE_BODY"),
            inputData.getString("MESSAGE_LINK_URL"),
            inputData.getString("MESSAGE_MEDIA_URL")
        )
        Jacapush.getInstance().showNotification(applicationContext, message)
        return Result.success()
    }
}
