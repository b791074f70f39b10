package com.quavaren.push.model;

/**
 * The outcome of one push worker's run, handed to the app's PushResultLogger.
 */
public class PushWorkResult {
    public enum PushAction {
        CLICK, RECEIVE, TOPICS, REGISTER, SUBSCRIBE
    }

    public final PushAction action;
    public final boolean success;
    public final int runAttemptCount;
    public final long enqueueTimestamp;

    public PushWorkResult(PushAction action, boolean success, int runAttemptCount, long enqueueTimestamp) {
        this.action = action;
        this.success = success;
        this.runAttemptCount = runAttemptCount;
        this.enqueueTimestamp = enqueueTimestamp;
    }
}
