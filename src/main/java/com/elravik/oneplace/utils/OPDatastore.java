/*
 * Wraps one private SharedPreferences file. Each setter writes a single key with apply, which
 * saves to disk in the background while the value is readable at once.
 */
package com.elravik.oneplace.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in state and the user's details, kept in the app's shared preferences.
 */
public class OPDatastore {
    private static final String PREFS_NAME = "oneplace_datastore";
    private static final String KEY_TOKEN = "userToken";
    private static final String KEY_LOGGED_IN = "loggedIn";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";

    private final SharedPreferences preferences;

    public OPDatastore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setToken(String token) {
        // A null token removes the key, so getToken then returns null.
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    // The user counts as signed in while a login token is kept; null signs out.
    public void setLoggedIn(String token) {
        preferences.edit().putString(KEY_LOGGED_IN, token).apply();
    }

    public boolean isLoggedIn() {
        // Checks only that the key is present; the stored value is never compared with the token
        // under KEY_TOKEN.
        return preferences.getString(KEY_LOGGED_IN, null) != null;
    }

    /**
     * The email and names are only written; this class has no getter that reads them back.
     */
    public void setEmail(String email) {
        preferences.edit().putString(KEY_EMAIL, email).apply();
    }

    public void setFirstName(String firstName) {
        preferences.edit().putString(KEY_FIRST_NAME, firstName).apply();
    }

    public void setLastName(String lastName) {
        preferences.edit().putString(KEY_LAST_NAME, lastName).apply();
    }
}
