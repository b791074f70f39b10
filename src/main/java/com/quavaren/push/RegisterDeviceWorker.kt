/*
 * Registers the device's push token with the server from a WorkManager job. The token comes from
 * input built by dataForToken, and the other registration fields come from jacapush. When the
 * server confirms, the token is saved under REGISTERED_TOKEN, a PushWorkResult is logged, and
 * getTopicsRunnable is run, so topic loading starts only after a successful registration. Failed
 * attempts retry until attempt count 40, twice the limit of the other workers.
 */
package com.quavaren.push

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.DeviceRegistration
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.PushWorkResult.PushAction
import java.io.IOException

class RegisterDeviceWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        // When the input has no token, the job ends as success without any request or retry.
        val token: String? = inputData.getString(TOKEN)

        return if (token != null) {
            val jacapush = Jacapush.getInstance()
            val runAttemptCount = runAttemptCount
            val enqueueTimestamp = inputData.getLong(ENQUEUE_TIMESTAMP, 0)

            val type: PushAction = PushAction.REGISTER
            // Only the token comes from input data. The package name, version name, device id and
            // device type are read when the work runs.
            val registration = DeviceRegistration(
                jacapush.packageName,
                jacapush.versionName,
                token,
                jacapush.deviceId,
                Jacapush.DEVICE_TYPE
            )
            Log.d("Jacapush", "register device (" + runAttemptCount + "): " + registration)

            val call = jacapush.pushApi.registerDevice(registration)
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    val pushResponse = response.body()
                    if (pushResponse != null) {
                        if (pushResponse.isSuccess) {
                            Log.d("Jacapush", "register device success")

                            // store registered token
                            jacapush.sharedPreferences.edit()
                                .putString("REGISTERED_TOKEN", token).apply()

                            jacapush.logPushWorkResult(
                                PushWorkResult(type, true, runAttemptCount, enqueueTimestamp)
                            )

                            // trigger topic load
                            jacapush.getTopicsRunnable.run()

                            return Result.success()
                        } else {
                            Log.w(
                                "Jacapush",
                                "register device failed: " + pushResponse.message
                            )
                        }
                    } else {
                        Log.w("Jacapush", "register device missing body")
                    }
                } else {
                    Log.w(
                        "Jacapush",
                        "register device failed: " + response.code() + " " + response.message()
                    )
                }
            } catch (e: IOException) {
                Log.w("Jacapush", "register device failed", e)
            }

            // Attempt counts 0 through 39 retry, and count 40 logs failure and stops, allowing at
            // most 41 requests.
            return if (runAttemptCount >= 40) {
                jacapush.logPushWorkResult(
                    PushWorkResult(type, false, runAttemptCount, enqueueTimestamp)
                )
                Result.failure()
            } else {
                Result.retry()
            }
        } else {
            // A missing token ends here as success.
            Result.success()
        }
    }

    companion object {
        private const val TOKEN = "TOKEN"
        private const val ENQUEUE_TIMESTAMP = "ENQUEUE_TIMESTAMP"

        @JvmStatic
        fun dataForToken(token: String): Data {
            return Data.Builder()
                .putString(TOKEN, token)
                .putLong(ENQUEUE_TIMESTAMP, System.currentTimeMillis())
                .build()
        }
    }
}
