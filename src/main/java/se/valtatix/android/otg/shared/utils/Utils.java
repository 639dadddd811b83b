/*
 * Thin helpers over the app's default shared preferences, the device maker and the startup intent.
 */
package se.valtatix.android.otg.shared.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import se.valtatix.android.otg.cache.CacheLoaderActivity;

public class Utils {
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        // Each call gives a new editor, and its changes reach the preferences only after commit or
        // apply.
        return getSharedPreferences(context).edit();
    }

    public static String getPreferenceString(Context context, String key, String defaultValue) {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    public static boolean isSonySmartPhone() {
        // The comparison ignores case, so "Sony" and "SONY" both match. AccountRulesTest relies on
        // this to find an account whose name carries a trailing newline.
        return "sony".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static Intent getStartupIntent(Context context) {
        return new Intent(context, CacheLoaderActivity.class);
    }
}
