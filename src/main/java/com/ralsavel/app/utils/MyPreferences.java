package com.ralsavel.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain string preferences of the signed-in user (Facebook name and picture, like setting).
 * Kept apart from the session, so clearing them leaves the token to SessionManager.
 */
public class MyPreferences {

    private static final String PREF_NAME = "RalsaVelPreferences";

    private SharedPreferences pref;

    public MyPreferences(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void savePreferences(String key, String value) {
        pref.edit().putString(key, value).commit();
    }

    // An unknown key reads as an empty string.
    public String showPreferences(String key) {
        return pref.getString(key, "");
    }

    public void clearAllPreferences() {
        pref.edit().clear().commit();
    }
}
