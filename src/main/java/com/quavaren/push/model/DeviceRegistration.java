/*
 * The body of a device registration, sent as JSON by Moshi. Each @Json annotation maps a camelCase
 * field to the snake_case key in the request. All fields are final and set once in the
 * constructor, and toString prints each of them, the token included.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

public class DeviceRegistration {
    @Json(name="package_name")
    public final String packageName;
    @Json(name="version_name")
    public final String versionName;
    public final String token;
    @Json(name="device_id")
    public final String deviceId;
    @Json(name="device_type")
    public final String deviceType;

    public DeviceRegistration(String packageName, String versionName, String token, String deviceId, String deviceType) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.token = token;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        return "DeviceRegistration{" +
                "packageName='" + packageName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", token='" + token + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceType='" + deviceType + '\'' +
                '}';
    }
}
