/*
 * Immutable record of a device event on a pushed message. Moshi's @Json maps the fields to the
 * snake_case keys message_id and device_id. The factories fix the event label.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

public class Event {
    @Json(name="message_id")
    public final int messageId;
    @Json(name="device_id")
    public final String deviceId;
    public final String event;

    public Event(int messageId, String deviceId, String event) {
        this.messageId = messageId;
        this.deviceId = deviceId;
        this.event = event;
    }

    /**
     * The constructor accepts any label; these factories keep "Clicked" and "Received" spelled the
     * same everywhere.
     */
    public static Event newClicked(int messageId, String deviceId) {
        return new Event(messageId, deviceId, "Clicked");
    }

    public static Event newReceived(int messageId, String deviceId) {
        return new Event(messageId, deviceId, "Received");
    }

    @Override
    public String toString() {
        return "Event{" +
                "messageId=" + messageId +
                ", deviceId='" + deviceId + '\'' +
                ", event='" + event + '\'' +
                '}';
    }
}
