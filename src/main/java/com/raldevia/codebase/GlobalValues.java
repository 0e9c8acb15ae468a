/*
 * Holds the process-wide state that the activities and fragments read and write as static fields,
 * and lazily builds the shared DatabaseHelper and MediaLoader from the application context.
 * Application.onCreate runs before any activity, so getContext and the lazy getters rely on
 * instance being set there; called earlier, getContext throws a NullPointerException.
 */
package com.raldevia.codebase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.raldevia.helpers.DatabaseHelper;
import com.raldevia.helpers.MediaLoader;
import com.raldevia.helpers.VersionCheckService;

/** The application: the state that the screens share. */
public class GlobalValues extends Application {
    private static GlobalValues instance;
    private static DatabaseHelper databaseHelper;
    private static MediaLoader mediaLoader;
    /** Held by this app alone (signature level): the app's broadcasts reach its receivers, no other app's do. */
    public static final String BROADCAST_PERMISSION = "com.sodexo.Sodexo.permission.BROADCAST";

    public static String appGuid;
    public static Activity currentActivity;
    public static int currentVersionNumber;
    public static int serverVersionNumber;
    public static int currentEncryptionVersionNumber;
    public static int currentMenuPosition;
    public static int homeSectionLayout;
    public static String currentMarkerTitle;
    public static String googleAnalyticsString;
    public static boolean isComingFromBackground;
    public static boolean isDownloadAllowed;
    public static boolean isParallaxEnabled;
    public static boolean isTablet;
    public static boolean justOneApp;
    public static boolean requestingToken;
    public static boolean versionCheckServiceRunning;
    public static Intent versionCheckService;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Cleared at each application start, so the getters build fresh helpers against this
        // instance's context.
        databaseHelper = null;
        mediaLoader = null;
        versionCheckService = new Intent(this, VersionCheckService.class);
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * Synchronized, so a background task and the UI thread can't each create a helper: the first
     * caller builds it, and every later one gets the same object.
     */
    public static synchronized DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(getContext());
        }
        return databaseHelper;
    }

    public static synchronized MediaLoader getMediaLoader() {
        if (mediaLoader == null) {
            mediaLoader = new MediaLoader(getContext());
        }
        return mediaLoader;
    }

    /** Empties every table. */
    public static void resetDatabase() {
        // A null where clause removes every row but keeps the table definitions; each table is
        // emptied by its own delete, outside any transaction.
        for (String table : DatabaseHelper.TABLES) {
            getDatabaseHelper().getSQLDatabase().delete(table, null, null);
        }
    }
}
