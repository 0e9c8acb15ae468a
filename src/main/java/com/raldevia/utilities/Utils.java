/*
 * Small static helpers for device state and the default shared preferences: network and
 * screen-size checks, a foreground test, and preference writes that commit at once.
 */
package com.raldevia.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.raldevia.codebase.GlobalValues;

import java.util.List;

public class Utils {

    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        return info != null && info.isConnected();
    }

    /** A screen of size large or more counts as a tablet. */
    public static boolean checkIsTablet(Context context) {
        // The mask keeps only the size bits. For example, an xlarge screen gives 4, which is at
        // least LARGE's 3, so it counts as a tablet; a normal screen gives 2 and does not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** True when the task on top belongs to another application. */
    public static boolean isApplicationSentToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // Asking for one task returns only the top one, and an empty list counts as not in the
        // background.
        return !tasks.isEmpty() && tasks.get(0).topActivity != null
                && !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }

    public static void deleteAllSharedPrefs() {
        // commit writes synchronously, so the token, keys and stored versions are gone once this
        // returns.
        PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext()).edit().clear().commit();
    }

    public static void savePreferences(String key, String value) {
        // Stores into the same preferences that HTTPUtils and EncryptionUtils read from.
        PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext()).edit().putString(key, value).commit();
    }
}
