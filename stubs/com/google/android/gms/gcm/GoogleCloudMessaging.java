/*
 * Stand-in for Google Play services' cloud messaging client (GoogleCloudMessaging) and the
 * messaging server behind it, which these machines lack. register hands out a new registration id
 * for this app, as the server would; a sender id that is not a project number is refused.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    // The message_type extra of the messages that the server sends
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    // Blocks: the caller runs it on a background thread.
    public String register(String... senderIds) throws IOException {
        for (String senderId : senderIds) {
            if (senderId == null || !senderId.matches("\\d+")) throw new IOException("INVALID_SENDER");
        }
        return mContext.getPackageName() + ":" + UUID.randomUUID();
    }

    public void unregister() throws IOException {
        // The stand-in's server keeps no registrations, so there is nothing to drop there.
    }

    public void close() {
        // Nothing is held open.
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
