/*
 * Room entity for the topics table, also built from JSON through Moshi. It stores a confirmed
 * subscribed flag and a nullable pending choice, and the pending choice overrides the flag
 * whenever it is set.
 */
package com.quavaren.push.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.squareup.moshi.Json;

@Entity(tableName = "topics")
public class Topic {
    @PrimaryKey
    @Json(name="topic_id")
    public final int topicId;
    public final String name;

    @Json(name="display_name")
    public final String displayName;
    public final String description;
    public final boolean subscribed;
    /**
     * Null means no pending change; the boxed Boolean is what lets this value be null.
     */
    public final Boolean pendingSubscribed;

    public Topic(int topicId, String name, String displayName, String description, boolean subscribed, Boolean pendingSubscribed) {
        this.topicId = topicId;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.subscribed = subscribed;
        this.pendingSubscribed = pendingSubscribed;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public Boolean getPendingSubscribed() {
        return pendingSubscribed;
    }

    public int getTopicId() {
        return topicId;
    }

    /**
     * A pending value wins over the stored flag: subscribed=false with pendingSubscribed=true
     * reports true.
     */
    public boolean isSubscribed() {
        return pendingSubscribed != null ? pendingSubscribed : subscribed;
    }

    /**
     * Returns this object when the effective state already matches. Otherwise it records the
     * request as pendingSubscribed and keeps the confirmed flag. For example, subscribed=true with
     * pending=null, asked for false, gives subscribed=true and pending=false.
     */
    public Topic withSubscribed(boolean subscribed) {
        return isSubscribed() == subscribed ? this : new Topic(topicId, name, displayName, description, this.subscribed, subscribed);
    }
}
