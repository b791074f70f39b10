package com.xmidwestfamilybroadcasting.x1049thex

import android.app.Application
import androidx.work.Configuration
import com.quavaren.push.Jacapush

/**
 * The app's start: builds the Jacapush singleton from the push settings in res/values. WorkManager
 * takes its configuration from here, as no startup provider initializes it.
 */
open class PushApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Jacapush.initialize(
            Jacapush.Builder(this, getString(R.string.push_client_id), getString(R.string.push_client_secret))
                .baseUrl(getString(R.string.push_api_base_url))
        )
    }
}
