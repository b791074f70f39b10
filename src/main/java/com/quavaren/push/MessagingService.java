/*
 * Handles Firebase Cloud Messaging callbacks for the Jacapush singleton. Incoming data payloads
 * are checked, turned into a Message and handed to Jacapush.getInstance().onMessageReceived.
 * Refreshed tokens are passed to its registerDevice.
 */
package com.quavaren.push;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.model.Message;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Log.d(TAG, "onMessageReceived " + message.getMessageType() + " " + message.getMessageId() + " from " + message.getFrom());
        Map<String, String> data = message.getData();

        // Only message_id and body are required. link_url and media_url may be absent, and Map.get
        // then yields null for them.
        if (!data.containsKey("message_id") || !data.containsKey("body")) {
            Log.d(TAG, "data missing message_id and/or body");
            return;
        }

        // A message_id that is not an int, such as "12a" or "3000000000", throws
        // NumberFormatException, and the message is logged and dropped.
        try {
            Message msg = new Message(
                    Integer.parseInt(data.get("message_id")),
                    data.get("body"),
                    data.get("link_url"),
                    data.get("media_url"));

            Jacapush.getInstance().onMessageReceived(this, msg);
        } catch (NumberFormatException e) {
            Log.d(TAG, "Invalid message ID: " + data.get("message_id"));
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "onNewToken");
        Jacapush.getInstance().registerDevice(token);
    }
}
