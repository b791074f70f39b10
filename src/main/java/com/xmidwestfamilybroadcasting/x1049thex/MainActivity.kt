/*
 * Asks for the notification permission on Android 13 and later, then passes its launch intent to
 * Jacapush, which calls openPushLink back when the intent carries a message with a link.
 */
package com.xmidwestfamilybroadcasting.x1049thex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.quavaren.push.Jacapush

/**
 * The app's launch activity. A tapped notification opens it with the push message, whose link it
 * opens.
 */
class MainActivity : Activity(), Jacapush.PushLinkHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Nothing waits for the answer: onCreate goes on to handleIntent at once.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        Jacapush.getInstance().handleIntent(intent, this)
    }

    override fun openPushLink(uri: String) {
        // Opens the link in whatever app handles ACTION_VIEW for that URI.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }
}
