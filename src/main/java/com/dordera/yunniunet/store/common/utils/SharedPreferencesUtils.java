/*
 * Wraps a single private preferences file behind a process-wide singleton, with string, int and
 * boolean accessors whose reads fall back to "" or 0 when a key is absent. init must run before
 * any other call, because preferences stays null until then.
 */
package com.dordera.yunniunet.store.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file, opened once by StoreApplication.
 */
public class SharedPreferencesUtils {

    private static final SharedPreferencesUtils INSTANCE = new SharedPreferencesUtils();
    private SharedPreferences preferences;

    public static SharedPreferencesUtils getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is used so the preferences held here do not depend on the
        // activity that calls init.
        preferences = context.getApplicationContext().getSharedPreferences("store_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // A null value is stored as "", so getString cannot tell a key set to null from an unset
        // one; apply writes in the background.
        preferences.edit().putString(key, value == null ? "" : value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
