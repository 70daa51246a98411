// Stand-in for the cloud messaging client: the messaging service can't be reached here,
// so registration makes up a local id (package name, sender ids, random UUID) and keeps it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final String packageName;
    private String registrationId;

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getPackageName());
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        if (registrationId == null) {
            StringBuilder id = new StringBuilder(packageName);
            for (String senderId : senderIds) {
                id.append(':').append(senderId);
            }
            id.append(':').append(UUID.randomUUID());
            registrationId = id.toString();
        }
        return registrationId;
    }
}
