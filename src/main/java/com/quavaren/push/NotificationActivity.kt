/*
 * Handles a tap on a push notification without showing any screen of its own. create builds the
 * intent that carries the Message, and onCreate reads the Message back. onCreate then schedules a
 * delayed EventWorker click report and relaunches the app's launch activity with the message
 * attached. finish() runs on every path, including when the extras or the message are missing.
 */
package com.quavaren.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import com.quavaren.push.model.Message
import java.util.concurrent.TimeUnit

class NotificationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        if (extras != null) {
            // The bundle needs a class loader that can find Message before getParcelable can
            // rebuild it.
            extras.classLoader = Message::class.java.classLoader
            // From API 33 the typed getParcelable overload is used, and older versions use the
            // deprecated untyped one.
            val message: Message? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable(EXTRA_NOTIFICATION_MESSAGE, Message::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable(EXTRA_NOTIFICATION_MESSAGE)
            }
            if (message != null) {
                val jacapush = Jacapush.getInstance()
                Log.d("Jacapush", "onNotificationClicked: " + message)

                // report the click after a random delay of up to two minutes
                val delay = jacapush.random.nextInt(120000).toLong()
                val id = message.id
                Log.d("Jacapush", "enqueue click event")
                // The click report runs only after both the delay has passed and a network
                // connection is available.
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val request = OneTimeWorkRequest.Builder(EventWorker::class.java)
                    .setConstraints(constraints)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setInputData(EventWorker.dataForClickId(id))
                    .build()
                jacapush.workManager.enqueue(request)

                // This is null if the package has no launch activity, and in that case no activity
                // is started but the click report is still enqueued.
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    // CLEAR_TOP brings an existing instance of the launch activity to the front by
                    // removing activities above it. The message is forwarded under a different
                    // extra key from the one this activity reads.
                    launchIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    ).putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", message)

                    startActivity(launchIntent)
                }
            }
        }

        finish()
    }

    companion object {
        private const val EXTRA_NOTIFICATION_MESSAGE = "com.quavaren.push.EXTRA_NOTIFICATION_MESSAGE"

        @JvmStatic
        fun create(context: Context, message: Message): Intent {
            return Intent(context, NotificationActivity::class.java)
                .putExtra(EXTRA_NOTIFICATION_MESSAGE, message)
        }
    }
}
