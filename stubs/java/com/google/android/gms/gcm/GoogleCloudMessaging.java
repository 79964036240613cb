/*
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging, written from the app's callers:
 * register hands out a registration token for the sender ids, made once per app install and
 * kept in the app's SharedPreferences, so the same install always gets the same token.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
    private static final String PREFERENCES = "com.google.android.gms.gcm";
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        String key = "token:" + String.join(",", senderIds);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        synchronized (GoogleCloudMessaging.class) {
            String token = preferences.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                StringBuilder text = new StringBuilder();
                for (byte b : bytes) {
                    text.append(String.format("%02x", b & 0xff));
                }
                token = text.toString();
                preferences.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
