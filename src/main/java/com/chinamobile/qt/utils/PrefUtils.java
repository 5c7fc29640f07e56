/*
 * Typed wrappers over the private preferences file "config". Each read takes the caller's default
 * for an absent key, and each write commits at once.
 */
package com.chinamobile.qt.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one SharedPreferences file.
 */
public class PrefUtils {

    private static final String PREF_NAME = "config";

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key, String defValue) {
        return getPrefs(ctx).getString(key, defValue);
    }

    public static void putString(Context ctx, String key, String value) {
        // commit blocks until the value is on disk and returns whether it succeeded; that result
        // is dropped here.
        getPrefs(ctx).edit().putString(key, value).commit();
    }

    /**
     * Reading a key that was stored as another type throws ClassCastException.
     */
    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        return getPrefs(ctx).getBoolean(key, defValue);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        getPrefs(ctx).edit().putBoolean(key, value).commit();
    }
}
