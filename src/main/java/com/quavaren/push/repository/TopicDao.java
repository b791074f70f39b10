package com.quavaren.push.repository;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored topics. A topic's pendingSubscribed holds a choice the server has not confirmed yet.
 */
@Dao
public abstract class TopicDao {
    @Query("SELECT * FROM topics ORDER BY topicId")
    public abstract LiveData<List<Topic>> getAll();

    @Query("SELECT * FROM topics")
    abstract List<Topic> getAllNow();

    @Query("SELECT COUNT(*) FROM topics")
    public abstract int getCount();

    @Query("SELECT COUNT(*) FROM topics WHERE pendingSubscribed IS NOT NULL")
    public abstract int getPendingCount();

    @Update
    public abstract void update(Topic topic);

    @Insert
    abstract void insertAll(List<Topic> topics);

    @Query("DELETE FROM topics")
    abstract void deleteAll();

    @Query("UPDATE topics SET subscribed = :subscribed, pendingSubscribed = NULL WHERE topicId = :topicId")
    abstract void setSubscribed(int topicId, boolean subscribed);

    /**
     * Replaces the stored topics with the server's list. A topic still listed keeps its pending
     * choice, so an unconfirmed change survives a fetch.
     */
    @Transaction
    public void updateAll(TopicList topicList) {
        Map<Integer, Boolean> pending = new HashMap<>();
        for (Topic topic : getAllNow()) {
            pending.put(topic.topicId, topic.pendingSubscribed);
        }
        List<Topic> topics = new ArrayList<>();
        for (Topic topic : topicList.topics) {
            topics.add(new Topic(topic.topicId, topic.name, topic.displayName, topic.description, topic.subscribed, pending.get(topic.topicId)));
        }
        deleteAll();
        insertAll(topics);
    }

    /**
     * Applies subscriptions the server confirmed and clears their pending choices.
     */
    @Transaction
    public void updateSubscriptions(List<Subscription> subscriptions) {
        for (Subscription subscription : subscriptions) {
            setSubscribed(subscription.getTopicId(), subscription.isSubscribed());
        }
    }
}
