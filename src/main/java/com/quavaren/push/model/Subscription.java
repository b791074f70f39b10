/*
 * Immutable, Moshi-serializable pair of a topic id and a subscribed flag. @Keep retains the class
 * when code is shrunk.
 */
package com.quavaren.push.model;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

import java.util.Objects;

@Keep
public class Subscription {
    @Json(name="topic_id")
    private final int topicId;

    private final boolean subscribed;

    public Subscription(int topicId, boolean subscribed) {
        this.topicId = topicId;
        this.subscribed = subscribed;
    }

    /**
     * Equality and hashCode compare only topicId, so new Subscription(5, true) equals new
     * Subscription(5, false). A HashSet therefore holds at most one entry per topic.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Subscription that = (Subscription) o;
        return topicId == that.topicId;
    }

    public int getTopicId() {
        return topicId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicId);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "topicId=" + topicId +
                ", subscribed=" + subscribed +
                '}';
    }
}
