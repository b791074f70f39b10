package com.quavaren.push.model;

import java.util.List;

/**
 * The topics the push API lists for a package and device.
 */
public class TopicList {
    public final List<Topic> topics;

    public TopicList(List<Topic> topics) {
        this.topics = topics;
    }

    public boolean hasTopics() {
        return topics != null;
    }

    public int size() {
        return topics.size();
    }
}
