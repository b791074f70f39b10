/*
 * Carries one push message's ID, body and optional URLs through Android's Parcelable, so it can
 * travel in an intent extra and be rebuilt on the other side; toString prints all four fields.
 */
package com.quavaren.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message as it arrived. It is parcelled into the notification's intents; linkUrl and
 * mediaUrl may be null.
 */
public class Message implements Parcelable {
    public final int id;
    public final String body;
    public final String linkUrl;
    public final String mediaUrl;

    public Message(int id, String body, String linkUrl, String mediaUrl) {
        this.id = id;
        this.body = body;
        this.linkUrl = linkUrl;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString takes null, so a missing link or media URL comes back as null.
        dest.writeInt(id);
        dest.writeString(body);
        dest.writeString(linkUrl);
        dest.writeString(mediaUrl);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so the reads follow the write order:
            // int id, then body, linkUrl and mediaUrl. Reordering either side would swap the
            // strings.
            return new Message(in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", body='" + body + '\'' +
                ", linkUrl='" + linkUrl + '\'' +
                ", mediaUrl='" + mediaUrl + '\'' +
                '}';
    }
}
