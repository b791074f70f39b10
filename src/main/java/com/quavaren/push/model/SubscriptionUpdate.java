/*
 * Converts one device's subscription list to WorkManager Data and back, and also serves as the
 * JSON body Moshi sends. The subscriptions travel as two index-aligned arrays. toWorkData also
 * stamps the current time, which fromWorkData does not read.
 */
package com.quavaren.push.model;

import androidx.work.Data;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * One device's subscription choices, sent to the push API. It travels to UpdateSubscriptionsWorker
 * as work data, with the topic IDs and flags in two arrays of the same order.
 */
public class SubscriptionUpdate {
    /**
     * Keys inside the work Data; toWorkData and fromWorkData must use the same ones.
     */
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String TOPIC_IDS = "TOPIC_IDS";
    private static final String SUBSCRIBED = "SUBSCRIBED";
    private static final String ENQUEUE_TIMESTAMP = "ENQUEUE_TIMESTAMP";

    @Json(name="device_id")
    public final String deviceId;
    public final List<Subscription> subscriptions;

    public SubscriptionUpdate(String deviceId, List<Subscription> subscriptions) {
        this.deviceId = deviceId;
        this.subscriptions = subscriptions;
    }

    public Data toWorkData() {
        int[] topicIds = new int[subscriptions.size()];
        boolean[] subscribed = new boolean[subscriptions.size()];
        // Index i in both arrays describes the same subscription, e.g. [(1, false), (3, true)]
        // becomes topicIds [1, 3] and subscribed [false, true].
        for (int i = 0; i < topicIds.length; i++) {
            topicIds[i] = subscriptions.get(i).getTopicId();
            subscribed[i] = subscriptions.get(i).isSubscribed();
        }
        return new Data.Builder()
                .putString(DEVICE_ID, deviceId)
                .putIntArray(TOPIC_IDS, topicIds)
                .putBooleanArray(SUBSCRIBED, subscribed)
                .putLong(ENQUEUE_TIMESTAMP, System.currentTimeMillis())
                .build();
    }

    public static SubscriptionUpdate fromWorkData(Data data) {
        String deviceId = data.getString(DEVICE_ID);
        int[] topicIds = data.getIntArray(TOPIC_IDS);
        boolean[] subscribed = data.getBooleanArray(SUBSCRIBED);
        List<Subscription> subscriptions = new ArrayList<>();
        // If either array is missing, the update has no subscriptions rather than throwing.
        // subscribed must be at least as long as topicIds; toWorkData makes them equal.
        if (topicIds != null && subscribed != null) {
            for (int i = 0; i < topicIds.length; i++) {
                subscriptions.add(new Subscription(topicIds[i], subscribed[i]));
            }
        }
        // A missing device ID becomes the empty string, so the result never holds a null deviceId.
        return new SubscriptionUpdate(deviceId != null ? deviceId : "", subscriptions);
    }

    @Override
    public String toString() {
        return "SubscriptionUpdate{" +
                "deviceId='" + deviceId + '\'' +
                ", subscriptions=" + subscriptions +
                '}';
    }
}
