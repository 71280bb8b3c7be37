/*
 * Reads and writes booleans and strings in the private preferences file "pangchai", fetched anew
 * on each call through UiUtils.getContext().
 */
package com.zalbetro.pangchai.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbetro.pangchai.util.manager.UiUtils;

/**
 * SharedPreferences 存取
 */
public class PreferUtils {

    private static SharedPreferences getPreferences() {
        return UiUtils.getContext().getSharedPreferences("pangchai", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void put(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void put(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
