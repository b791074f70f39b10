/*
 * The Room database holds only the topics table, reached through topicDao; its schema is version 1
 * and is not exported.
 */
package com.quavaren.push.repository;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.quavaren.push.model.Topic;

@Database(entities = {Topic.class}, version = 1, exportSchema = false)
public abstract class PushDatabase extends RoomDatabase {
    public abstract TopicDao topicDao();
}
