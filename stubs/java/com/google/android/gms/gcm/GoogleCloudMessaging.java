// Stand-in for Google Cloud Messaging (not served with this API by any registry): no network; register() makes a local id, getMessageType() reads the "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    private final String packageName;
    private final Map<String, String> registrationIds = new HashMap<String, String>();

    private GoogleCloudMessaging(Context context) {
        this.packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging(context);
        return instance;
    }

    public String getMessageType(Intent intent) {
        // The real client returns null unless the action is the GCM receive action; this ignores
        // it.
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Returns packageName:senderIds:randomUUID, the same for the same sender ids in this process. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IllegalArgumentException("No senderIds");
        String senders = String.join(",", senderIds);
        String id = registrationIds.get(senders);
        if (id == null) {
            id = packageName + ":" + senders + ":" + UUID.randomUUID();
            registrationIds.put(senders, id);
        }
        return id;
    }
}
