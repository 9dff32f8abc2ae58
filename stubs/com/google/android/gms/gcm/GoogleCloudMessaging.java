package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging: registration gives an id made from the
 * package name and the sender ids, and a message's type is read from its "message_type" extra.
 */
public class GoogleCloudMessaging {

    /** The type of an ordinary push message, also assumed when the intent names none. */
    public static final String MESSAGE_TYPE_GCM = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) {
        return "regid-" + context.getPackageName() + "-" + String.join(",", senderIds);
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_GCM : type;
    }
}
