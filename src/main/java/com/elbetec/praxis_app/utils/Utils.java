package com.elbetec.praxis_app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.activities.LoginActivity;

public class Utils {

    /** Clears the credentials and the login flag and opens the login screen as a new task. */
    public static void logOut(Activity activity) {
        AccountInfo.getInstance().setCredentials(new UserCredentials(null, null, null));
        AccountInfo.getInstance().setPref("registration_ready", false);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Copies the plain preference into the encrypted preferences and removes the plain one only once
     * it is written there; a failure leaves the plain value in place.
     */
    public static void migrateToEncryptedSharedPreferences(String key) {
        SharedPreferences plain = b4.a_2.k();
        String value = plain.getString(key, null);
        if (value == null) return;
        try {
            if (b4.a_2.h().edit().putString(key, value).commit()) {
                plain.edit().remove(key).apply();
            }
        } catch (Exception ignored) {
        }
    }
}
