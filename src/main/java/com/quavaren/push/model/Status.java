/*
 * One of three states a fetch or update reports: running, failed or at rest.
 */
package com.quavaren.push.model;

public enum Status {
    LOADING, ERROR, IDLE
}
