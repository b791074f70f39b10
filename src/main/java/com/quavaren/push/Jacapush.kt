/*
 * Sets up and runs a push-notification client: a Builder assembles HTTP, JSON, image and
 * thread-pool dependencies into one process-wide instance held by the companion object, and
 * initialize must run before getInstance. On creation it creates the notification channel, reads
 * the stored sync time, and hands the Firebase messaging token to a unique WorkManager
 * registration job. Each incoming message enqueues a delayed receive event; when push is enabled,
 * the message then goes to an app MessageHandler, a media worker, or showNotification. Topics come
 * from a Room DAO and are fetched by a unique background job when the last attempt is over an hour
 * old or the table is empty, while subscription changes are saved locally and sent by a
 * replaceable unique worker. The status LiveData values are derived from the WorkManager states of
 * those unique jobs, and the enabled flag and last sync time live in private shared preferences.
 */
package com.quavaren.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.room.Room
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.quavaren.push.model.Message
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.Status
import com.quavaren.push.model.Subscription
import com.quavaren.push.model.SubscriptionUpdate
import com.quavaren.push.model.Topic
import com.quavaren.push.repository.PushDatabase
import com.quavaren.push.repository.TopicDao
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.moshi.Moshi
import com.squareup.picasso.Picasso
import com.xmidwestfamilybroadcasting.x1049thex.R
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Random
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Receives fully built dependencies; pushApi uses client exactly as given, so it must already
 * carry authentication, which Builder.build arranges.
 */
class Jacapush(
    context: Context,
    packageName: String,
    client: OkHttpClient,
    moshi: Moshi,
    picasso: Picasso,
    executor: Executor,
    baseUrl: String
) {

    /**
     * Collects optional dependencies and fills any left unset with defaults in build; the
     * credentials are turned into a header token as soon as the builder is created.
     */
    class Builder(val context: Context, clientId: String, clientSecret: String) {

        /**
         * Base64 of "clientId:clientSecret" in UTF-8, the form HTTP Basic authentication expects;
         * NO_WRAP keeps the result on one line, because a line break would corrupt the
         * Authorization header value.
         */
        private val token = Base64.encodeToString("$clientId:$clientSecret".toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)

        private var packageName: String? = null

        private var okHttpClient: OkHttpClient? = null

        private var picasso: Picasso? = null

        private var moshi: Moshi? = null

        private var executor: ExecutorService? = null

        private var baseUrl: String? = null

        fun packageName(packageName: String): Builder {
            this.packageName = packageName
            return this
        }

        fun okHttpClient(okHttpClient: OkHttpClient): Builder {
            this.okHttpClient = okHttpClient
            return this
        }

        fun picasso(picasso: Picasso): Builder {
            this.picasso = picasso
            return this
        }

        fun moshi(moshi: Moshi): Builder {
            this.moshi = moshi
            return this
        }

        fun executor(executor: ExecutorService): Builder {
            this.executor = executor
            return this
        }

        fun baseUrl(baseUrl: String): Builder {
            this.baseUrl = baseUrl
            return this
        }

        /**
         * Defaults are the context's package name, a plain OkHttpClient, a Picasso backed by that
         * client, a default Moshi, a cached thread pool and the built-in base URL; each resolved
         * value is also written back into the builder's fields.
         */
        fun build(): Jacapush {
            val pkgName = this.packageName ?: context.packageName
            this.packageName = pkgName
            val client = this.okHttpClient ?:
            OkHttpClient.Builder().build()
            this.okHttpClient = client
            // Picasso is built from the client before the interceptor is added, so image downloads
            // go out without the Authorization header.
            val pic = this.picasso ?:
            Picasso.Builder(context)
                .downloader(OkHttp3Downloader(client))
                .build()
            this.picasso = pic
            // newBuilder shares the caller's connection pool and settings, but the authentication
            // interceptor and the 60-second connect, read and write timeouts apply only to the API
            // client.
            val apiClient = client.newBuilder()
                .addInterceptor(AuthenticationInterceptor(token))
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
            this.okHttpClient = apiClient
            val moshi = this.moshi ?:
            Moshi.Builder()
                .build()
            this.moshi = moshi
            val executor = this.executor ?:
            Executors.newCachedThreadPool()
            this.executor = executor
            val url = this.baseUrl ?:
            "https://push-api.example/"
            this.baseUrl = url
            return Jacapush(context, pkgName, apiClient, moshi, pic, executor, url)
        }
    }

    /**
     * Set through messageHandler; consulted only when push is enabled, after the receive event has
     * already been queued.
     */
    interface MessageHandler {
        /**
         * Invoked by [.onMessageReceived] when a push message arrives. If implemented, the app should handle any
         * setup and display of the push message, as well as any actions to be performed when the user interacts with it.
         *
         * If this method returns `true`, then Jacapush will not handle showing the notification. If `false`,
         * Jacapush will perform default handling of the message.
         *
         * @param message the push message that was received.
         * @return true if the app handled the push message, false otherwise.
         */
        fun onMessageReceived(message: Message): Boolean

    }

    /**
     * Passed per call to handleIntent, which invokes it only for a non-empty link.
     */
    interface PushLinkHandler {
        /**
         * Called when a push deep link url needs to be opened.
         * @param uri The deep link URI.
         */
        fun openPushLink(uri: String)
    }

    /**
     * Set through pushResultLogger; logPushWorkResult drops results while no logger is set.
     */
    interface PushResultLogger {
        /**
         * Allows custom logging of [PushWorkResult]s.
         * @param result The result of performing work for a push notification.
         */
        fun onPushWorkResult(result: PushWorkResult)
    }

    /**
     * Private store for the PUSH_ENABLED flag and the LAST_TOPIC_SYNC time in milliseconds.
     */
    internal val sharedPreferences = context.getSharedPreferences("com.quavaren.push.settings", Context.MODE_PRIVATE)
    internal val workManager = WorkManager.getInstance(context)
    private val executor = executor

    var messageHandler: MessageHandler? = null
    var pushResultLogger: PushResultLogger? = null

    /**
     * The DAO supplies topic rows, counts and pending counts used by the refresh check and by
     * maybeUpdateTopicSyncTime.
     */
    internal val topicDao: TopicDao = Room.databaseBuilder(context.applicationContext, PushDatabase::class.java, "com.quavaren.push.database")
        .build()
        .topicDao()

    /**
     * Retrofit service using the authenticated client and Moshi for bodies; Retrofit rejects a
     * baseUrl that does not end in a slash.
     */
    internal val pushApi: PushApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .client(client)
        .build()
        .create(PushApi::class.java)

    internal val picasso: Picasso = picasso

    internal val packageName: String = packageName
    /**
     * Fetched once per construction; if that lookup fails, a random UUID is used instead, so the
     * ID then differs on the next launch.
     */
    internal val deviceId: String = getUuid(context)
    internal val versionName: String = getVersionName(context)

    /**
     * Private mutable source exposed read-only through lastTopicSync.
     */
    private val lastTopicSyncData = MutableLiveData<Long>()

    val lastTopicSync: LiveData<Long>
        get() = lastTopicSyncData

    val topicStatus: LiveData<Status?>

    init {
        // Zero is the default for a missing key, so before the first recorded sync the LiveData
        // stays without a value rather than showing zero.
        val lastSync = sharedPreferences.getLong("LAST_TOPIC_SYNC", 0)
        if (lastSync > 0) {
            lastTopicSyncData.value = lastSync
        }
        // Maps the unique topic-fetch job's states: no record yields null, any RUNNING yields
        // LOADING, otherwise any CANCELLED or FAILED yields ERROR, else IDLE; ENQUEUED or BLOCKED
        // work with no failure therefore reports IDLE.
        topicStatus = Transformations.map(workManager.getWorkInfosForUniqueWorkLiveData("com.quavaren.push.GET_TOPICS")) { infoList ->
            if (infoList.isNullOrEmpty()) {
                // We don't know what previous state was.
                return@map null
            }
            val stillRunning = infoList.any { it.state == WorkInfo.State.RUNNING }
            if (stillRunning) {
                Status.LOADING
            } else {
                val anyFailed = infoList.any { it.state == WorkInfo.State.CANCELLED || it.state == WorkInfo.State.FAILED }
                if (anyFailed) {
                    Status.ERROR
                } else {
                    Status.IDLE
                }
            }
        }
    }

    /**
     * Same state mapping for subscription work, except an empty list reports IDLE instead of null.
     * Each time the mapping runs with no job running, it also stamps topicTimestamp with the
     * current time and posts getTopicsRunnable to the executor.
     */
    val subscriptionStatus: LiveData<Status> =
        Transformations.map(workManager.getWorkInfosForUniqueWorkLiveData("com.quavaren.push.SUBSCRIPTION_WORK")) { infoList ->
            val stillRunning = infoList.any { it.state == WorkInfo.State.RUNNING }
            if (stillRunning) {
                Status.LOADING
            } else {
                // With the stamp set to now, the runnable's one-hour cutoff is not exceeded, so
                // that refresh proceeds only if the topic table is empty.
                topicTimestamp = System.currentTimeMillis()
                executor.execute(getTopicsRunnable)
                val anyFailed = infoList.any { it.state == WorkInfo.State.CANCELLED || it.state == WorkInfo.State.FAILED }
                if (anyFailed) {
                    Status.ERROR
                } else {
                    Status.IDLE
                }
            }
        }

    internal val lastLogMessage = MutableLiveData<String>().apply {
        value = ""
    }

    init {
        workManager.getWorkInfosForUniqueWorkLiveData("com.quavaren.push.REGISTER_WORK")
        // Channels exist from API 26; on earlier versions NotificationCompat ignores the channel
        // ID. Creating a channel whose ID already exists keeps the settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (notificationManager != null) {
                // showNotification builds with the same channel ID resource, so the two must stay
                // in step.
                val channel = NotificationChannel(
                    context.getString(R.string.push_notification_channel_id),
                    context.getString(R.string.push_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.description = context.getString(R.string.push_notification_channel_description)
                channel.enableLights(true)
                channel.enableVibration(true)
                channel.setShowBadge(true)
                notificationManager.createNotificationChannel(channel)
            }
        }
        Log.d("Jacapush", "initialized: $packageName $versionName $deviceId")
        // Register the current messaging token once it is available.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                // Only a successful, non-null token is registered; a failed token fetch is not
                // retried here.
                registerDevice(task.result)
            }
        }
    }

    /**
     * Both callers post this to the executor, keeping the DAO count query off the calling thread.
     * Example: with topicTimestamp at 0, the cutoff of now minus 3,600,000 ms is always greater,
     * so the first call fetches; after a stamp at time T, calls before T plus one hour fetch only
     * if the table is empty.
     */
    internal val getTopicsRunnable = Runnable {
        // Check last sync time
        val lastSyncCutoff = System.currentTimeMillis() - 3600000L
        // Perform refresh if over an hour since last or there are no topics in database
        if (lastSyncCutoff > topicTimestamp || topicDao.getCount() <= 0) {
            Log.d("Jacapush", "enqueue get topics")
            // The job waits for a network connection, and failed fetches retry with linear
            // backoff: 60 s, then 120 s, then 180 s and so on.
            val getTopics = OneTimeWorkRequest.Builder(GetTopicsWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 60000L, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(GetTopicsWorker.data())
                .build()
            // KEEP leaves a fetch that is still queued or running to finish, so a repeated call
            // does not cancel it before it records the sync time.
            workManager.enqueueUniqueWork("com.quavaren.push.GET_TOPICS", ExistingWorkPolicy.KEEP, getTopics)
        }
    }

    /**
     * Source of the random initial delay for receive events.
     */
    internal val random = Random()
    /**
     * Milliseconds compared against the one-hour cutoff in getTopicsRunnable; it starts at zero
     * and is not persisted, so each new instance begins without a stamp.
     */
    internal var topicTimestamp: Long = 0
    /**
     * Next notification ID, cycled through 10 to 1023 under the class lock in showNotification.
     */
    private var notificationId = 10

    /**
     * Defaults to true, so push stays on until setEnabled(false) is stored.
     */
    val isEnabled: Boolean
        get() = sharedPreferences.getBoolean("PUSH_ENABLED", true)

    /**
     * The refresh check is posted first but does not delay the return; the DAO's LiveData is
     * returned at once.
     */
    fun getTopics(): LiveData<List<Topic>> {
        executor.execute(getTopicsRunnable)
        return topicDao.getAll()
    }

    /**
     * Sets the class loader so the Parcelable extra can be unmarshalled into Message; returns true
     * only when that message has a non-empty linkUrl, after the handler has been called.
     */
    fun handleIntent(intent: Intent, handler: PushLinkHandler): Boolean {
        if (intent.hasExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE")) {
            intent.extras?.let { extras ->
                extras.classLoader = Message::class.java.classLoader
                val uri = (extras.getParcelable<Message>("com.quavaren.push.EXTRA_PUSH_MESSAGE"))?.linkUrl
                if (!uri.isNullOrEmpty()) {
                    handler.openPushLink(uri)
                    return true
                }
            }
        }
        return false
    }

    fun logPushWorkResult(result: PushWorkResult) {
        pushResultLogger?.onPushWorkResult(result)
    }

    /**
     * Records the sync time only when no topic rows are pending; postValue allows calls from a
     * background thread, and the stored value seeds lastTopicSync on the next launch.
     */
    fun maybeUpdateTopicSyncTime() {
        if (topicDao.getPendingCount() == 0) {// Last sync is now
            val now = System.currentTimeMillis()
            sharedPreferences.edit().putLong("LAST_TOPIC_SYNC", now).apply()
            lastTopicSyncData.postValue(now)
        }
    }

    /**
     * The receive event is queued for every message, enabled or not; display happens only when
     * push is enabled and the handler does not claim the message.
     */
    fun onMessageReceived(context: Context, message: Message) {
        lastLogMessage.postValue(message.toString())
        // The initial delay falls between 0 and 119,999 ms, so receive reports from devices
        // getting the same push are spread out rather than simultaneous.
        val initialDelay = random.nextInt(120000).toLong()
        Log.d("Jacapush", "onMessageReceived: $message, initial delay = $initialDelay")

        val id = message.id
        Log.d("Jacapush", "enqueue receive event")
        workManager.enqueue(
            OneTimeWorkRequest.Builder(EventWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setInputData(EventWorker.dataForReceiveId(id))
                .build()
        )

        if (isEnabled) {
            // Only show push notification if enabled
            val handled = messageHandler?.onMessageReceived(message) == true
            if (!handled) {
                val mediaUrl = message.mediaUrl
                // Messages with media go to a network-bound worker carrying the ID, body, link and
                // media URL as input data, and this method returns without showing anything
                // itself.
                if (!mediaUrl.isNullOrEmpty()) {
                    Log.d("Jacapush", "enqueue message")
                    workManager.enqueue(
                        OneTimeWorkRequest.Builder(NotificationWithMediaWorker::class.java)
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                            )
                            .setInputData(
                                Data.Builder()
                                    .putInt("MESSAGE_ID", message.id)
                                    .putString("MESSAGE_BODY", message.body)
                                    .putString("MESSAGE_LINK_URL", message.linkUrl)
                                    .putString("MESSAGE_MEDIA_URL", mediaUrl)
                                    .build()
                            )
                            .build()
                    )
                    return
                }
                // Without media, the notification is built and posted on the calling thread.
                showNotification(context, message)
                return
            }
        }
        Log.d("Jacapush", "message received while not enabled")
    }

    /**
     * Retries use linear backoff from 60 s; REPLACE cancels any unfinished registration, so only
     * the newest token is sent.
     */
    fun registerDevice(token: String) {
        Log.d("Jacapush", "enqueue device registration")
        val register = OneTimeWorkRequest.Builder(RegisterDeviceWorker::class.java)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 60000L, TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(RegisterDeviceWorker.dataForToken(token))
            .build()
        workManager.enqueueUniqueWork("com.quavaren.push.REGISTER_WORK", ExistingWorkPolicy.REPLACE, register)
    }

    /**
     * Affects only later messages; receive events are still queued while disabled.
     */
    fun setEnabled(enabled: Boolean) {
        sharedPreferences.edit().putBoolean("PUSH_ENABLED", enabled).apply()
    }

    /**
     * On Android 13 and later, returns without posting when POST_NOTIFICATIONS is not granted.
     */
    fun showNotification(context: Context, message: Message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        // Post-increment returns the current value and then advances it. Example: at 1023 the call
        // returns 1023 and stores 1024; the next call sees 1024, resets to 10, returns 10 and
        // stores 11.
        val notificationId = synchronized(Jacapush::class.java) {
            if (this.notificationId > 1023) {
                this.notificationId = 10
            }
            this.notificationId++
        }

        // The notification ID doubles as the request code, so each notification keeps its own
        // PendingIntent; FLAG_UPDATE_CURRENT swaps in the new extras when an ID is reused after
        // wrapping, and FLAG_IMMUTABLE is required when targeting API 31 and later.
        val contentIntent = PendingIntent.getActivity(
            context, notificationId,
            NotificationActivity.create(context, message),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, context.getString(R.string.push_notification_channel_id))
            .setAutoCancel(true)
            .setContentText(message.body)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
            .setShowWhen(true)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
            .setContentIntent(contentIntent)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))

        val mediaUrl = message.mediaUrl

        // The trim check rejects whitespace-only URLs; Picasso's get downloads synchronously and
        // blocks the caller until the image arrives or fails.
        if (!mediaUrl.isNullOrEmpty() && mediaUrl.trim().isNotEmpty()) {
            val err = try {
                val img = picasso.load(mediaUrl).get()
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(img))
                null
            } catch (e: IOException) {
                e
            } catch (e: IllegalArgumentException) {
                e
            }
            if (err != null) {
                Log.w("Jacapush", "Error loading push image: <$mediaUrl>", err)
            }
        }

        // Posting with an ID that is already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }

    /**
     * An empty list does nothing. Otherwise rows are updated on the executor while the request is
     * enqueued at once; REPLACE cancels any unfinished earlier update so only the latest set is
     * sent, and retries use exponential backoff starting at 10 s.
     */
    fun updateSubscriptions(context: Context, topics: List<Topic>) {
        if (topics.isNotEmpty()) {
            // Persist the local changes before making the request to update them.
            executor.execute { topics.forEach { topicDao.update(it) } }
            val subscriptions = topics.map {
                Subscription(it.topicId, it.isSubscribed)
            }
            val subscriptionUpdate = SubscriptionUpdate(deviceId, subscriptions)
            Log.d("Jacapush", "updateSubscriptions: $subscriptionUpdate")

            // Enqueue subscription update.
            Log.d("Jacapush", "enqueue subscription update")
            val update = OneTimeWorkRequest.Builder(UpdateSubscriptionsWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(subscriptionUpdate.toWorkData())
                .build()
            workManager.enqueueUniqueWork("com.quavaren.push.SUBSCRIPTION_WORK", ExistingWorkPolicy.REPLACE, update)
        }
    }

    /**
     * Adds a Basic Authorization header to every request passing through the chain; addHeader
     * appends, so an Authorization header already on the request is kept alongside this one.
     */
    class AuthenticationInterceptor(token: String): Interceptor {
        private val authenticationHeader = "Basic $token"

        override fun intercept(chain: Interceptor.Chain): Response {
            return chain.proceed(
                chain.request().newBuilder()
                    .addHeader("Authorization", authenticationHeader)
                    .build()
            )
        }
    }

    companion object {
        /**
         * Example: "Android 13 - " followed by the device's model string.
         */
        @JvmField
        val DEVICE_TYPE = "Android ${Build.VERSION.RELEASE} - ${Build.MODEL}"

        /**
         * Volatile so the unlocked null checks in initialize and getInstance see a write made
         * under the lock on another thread.
         */
        @JvmField
        @Volatile
        var __instance: Jacapush? = null

        /**
         * Falls back to "unknown" when the package is not found.
         */
        private fun getVersionName(context: Context): String {
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("Jacapush", "NameNotFoundException getting package info for version name: ${e.message}", e)
                "unknown"
            }
        }

        /**
         * Falls back to a fresh random UUID only on IOException; other exceptions from
         * InstanceId.get propagate.
         */
        private fun getUuid(context: Context): String {
            return try {
                InstanceId.get(context)
            } catch (e: IOException) {
                Log.w("Jacapush", "IOException getting device ID: ${e.message}", e)
                UUID.randomUUID().toString()
            }
        }

        /**
         * Initialize Jacapush singleton. Should be called only once.
         * @param builder Pre-configured [Jacapush.Builder] object.
         */
        @JvmStatic
        fun initialize(builder: Builder) {
            // The check under the lock throws only when another thread finished initializing
            // between the two checks; a call made after the instance is already set returns
            // without building.
            if (__instance == null) {
                synchronized(Jacapush::class.java) {
                    if (__instance != null) {
                        throw IllegalStateException("Already initialized.")
                    }
                    __instance = builder.build()
                }
            }
        }

        /**
         * Get the Jacapush singleton. Must be called after [Jacapush.initialize].
         * @throws IllegalStateException if method called before [Jacapush.initialize].
         */
        @JvmStatic
        fun getInstance(): Jacapush {
            // Checks again under the lock before throwing; once the instance is set, it is
            // returned without locking.
            if (__instance == null) {
                synchronized(Jacapush::class.java) {
                    if (__instance == null) {
                        throw IllegalStateException("Jacapush.getInstance() called before initialized.")
                    }
                }
            }
            return __instance!!
        }
    }
}
