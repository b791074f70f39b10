package com.xmidwestfamilybroadcasting.x1049thex

import androidx.work.testing.WorkManagerTestInitHelper
import com.quavaren.push.Jacapush
import java.lang.reflect.Method
import org.robolectric.TestLifecycleApplication

/**
 * Robolectric starts this in place of PushApplication: WorkManager's test driver, with the app's
 * own configuration, is set up before the app's start runs.
 */
class TestPushApplication : PushApplication(), TestLifecycleApplication {

    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, workManagerConfiguration, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS
        )
        super.onCreate()
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        Jacapush.__instance = null
    }
}
