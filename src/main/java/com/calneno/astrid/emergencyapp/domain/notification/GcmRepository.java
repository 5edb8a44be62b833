/*
 * Keeps the push device token in a private SharedPreferences file. Reads return an empty string
 * until a token has been stored.
 */
package com.calneno.astrid.emergencyapp.domain.notification;

import android.content.Context;
import android.content.SharedPreferences;

public class GcmRepository {

    private static final String PREFS_KEY = "gcm_repository_key";
    private static final String KEY_DEVICE_TOKEN = "device_token_key";

    SharedPreferences preferences;

    public GcmRepository(Context context) {
        preferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    public String getDeviceToken() {
       return preferences.getString(KEY_DEVICE_TOKEN, "");
    }

    public void putDeviceToken(String registrationToken) {
        // commit() writes synchronously and returns only after the value is persisted, unlike
        // apply().
        preferences.edit().putString(KEY_DEVICE_TOKEN, registrationToken).commit();
    }
}
