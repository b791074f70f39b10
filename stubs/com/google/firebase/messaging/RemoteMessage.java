// Stand-in for Firebase Cloud Messaging's message: the host makes one with the fields a message
// arrives with and hands it to FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final String messageId;
    private final String messageType;
    private final Map<String, String> data;

    public RemoteMessage(String from, String messageId, String messageType, Map<String, String> data) {
        this.from = from;
        this.messageId = messageId;
        this.messageType = messageType;
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getFrom() {
        return from;
    }
}
