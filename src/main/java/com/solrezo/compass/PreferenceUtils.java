package com.solrezo.compass;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Every method works on the context's default SharedPreferences. These are the same preferences
 * that PreferenceManager.getDefaultSharedPreferences returns everywhere else in the app.
 */
public class PreferenceUtils {

    /**
     * Save the value of preference
     */
    public static void putValue(Context ctx, String prefKey, String value) {
        SharedPreferences.Editor editor = getPrefsEditor(ctx);
        editor.putString(prefKey, value);
        // apply updates memory at once and writes to disk in the background. A read right after
        // this already sees the new value.
        editor.apply();
    }

    /**
     * Save the value of preference
     */
    public static void putValue(Context ctx, String prefKey, int value) {
        SharedPreferences.Editor editor = getPrefsEditor(ctx);
        editor.putInt(prefKey, value);
        editor.apply();
    }

    /**
     * Save the value of preference
     */
    public static void putValue(Context ctx, String prefKey, float value) {
        SharedPreferences.Editor editor = getPrefsEditor(ctx);
        editor.putFloat(prefKey, value);
        editor.apply();
    }


    /**
     * Save the value of preference
     */
    public static void putValue(Context ctx, String prefKey, boolean value) {
        SharedPreferences.Editor editor = getPrefsEditor(ctx);
        editor.putBoolean(prefKey, value);
        editor.apply();
    }

    /**
     * Get preferences editor
     */
    private static SharedPreferences.Editor getPrefsEditor(Context ctx){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A fresh editor is made on each call, so every put is a separate write.
        return settings.edit();
    }

    /**
     * Get the default shared preferences object
     */
    private static SharedPreferences getPrefs(Context ctx){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings;
    }

    /**
     * Clears all data from the Preferences
     */
    public static void clearPref(Context ctx){
        SharedPreferences.Editor editor = getPrefsEditor(ctx);
        // Removes every key in the default preferences, including settings written by other
        // classes.
        editor.clear();
        editor.apply();
    }

    /**
     * Read the value from shared preference
     */
    public static String getValue(Context ctx, String prefKey){
        // A missing key gives an empty string. A key stored with a non-string type throws.
        String prefValue = getPrefs(ctx).getString(prefKey, "");
        return prefValue;
    }

    /**
     * Read the value from shared preference
     */
    public static String getValue(Context ctx, String prefKey, String def){
        String prefValue = getPrefs(ctx).getString(prefKey, def);
        return prefValue;
    }

    /**
     * Read the value from shared preference
     */
    public static int getIntValue(Context ctx, String prefKey){
        // A missing key gives 0.
        int prefValue = getPrefs(ctx).getInt(prefKey, 0);
        return prefValue;
    }

    /**
     * Read the value from shared preference
     */
    public static int getIntValue(Context ctx, String prefKey, int def){
        int prefValue = getPrefs(ctx).getInt(prefKey, def);
        return prefValue;
    }

    /**
     * Read the boolean value from shared preference
     */
    public static boolean getBoolean(Context ctx, String prefKey){
        // A missing key gives true, not false.
        boolean prefValue = getPrefs(ctx).getBoolean(prefKey, true);
        return prefValue;
    }

    /**
     * Read the boolean value from shared preference
     */
    public static boolean getBoolean(Context ctx, String prefKey, boolean def){
        boolean prefValue = getPrefs(ctx).getBoolean(prefKey, def);
        return prefValue;
    }

    /**
     * Check whether the shared preference contains the key
     */
    public static boolean isContains(Context ctx, String prefKey){
        boolean prefValue = getPrefs(ctx).contains(prefKey);
        return prefValue;
    }

}
