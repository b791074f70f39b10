package com.quavaren.push

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.stub.PushApiServer
import com.xmidwestfamilybroadcasting.x1049thex.R
import java.io.File
import java.net.URI
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app as it starts, with the push API stand-in from stubs/ listening where the app's settings
 * point, and helpers that let queued work run as on a connected device.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PushTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val port = URI(app.getString(R.string.push_api_base_url)).port
    val jacapush: Jacapush get() = Jacapush.getInstance()
    val workManager: WorkManager get() = WorkManager.getInstance(app)
    private var server: PushApiServer? = null

    fun startServer(clientSecret: String = app.getString(R.string.push_client_secret)) =
        PushApiServer(port, app.getString(R.string.push_client_id), clientSecret, File("stubs/topics.json"))
            .also { it.start(); server = it }

    /** What the app's PushResultLogger was handed. */
    val results = CopyOnWriteArrayList<PushWorkResult>()

    @Before
    fun logResults() {
        jacapush.pushResultLogger = object : Jacapush.PushResultLogger {
            override fun onPushWorkResult(result: PushWorkResult) {
                results.add(result)
            }
        }
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    private val background = Executors.newSingleThreadExecutor()

    /** Room refuses queries on the main thread, which runs the tests. */
    fun <T> offMain(block: () -> T): T = background.submit(Callable(block)).get()

    /** Lets queued work run, its constraints and delays met, until the condition holds. */
    fun runWorkUntil(condition: () -> Boolean) = await(true, condition)

    fun await(runWork: Boolean = false, condition: () -> Boolean) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            for (info in workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().takeIf { runWork }.orEmpty()) {
                driver.setAllConstraintsMet(info.id)
                driver.setInitialDelayMet(info.id)
            }
            Thread.sleep(25)
        }
        fail("condition not met")
    }

    fun <T> LiveData<T>.values(): List<T> = mutableListOf<T>().also { values -> observeForever { values.add(it) } }
}
