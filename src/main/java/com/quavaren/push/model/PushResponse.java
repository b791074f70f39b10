package com.quavaren.push.model;

/**
 * The push API's answer to a registration, subscription update or event.
 */
public class PushResponse {
    private final boolean success;
    public final String message;

    public PushResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }
}
