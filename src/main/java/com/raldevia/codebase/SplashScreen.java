/*
 * Loads the saved app guid and version numbers into GlobalValues, then either sends the user to
 * LoginActivity or starts the update flow. Launched with IsUpdate, it downloads at once; otherwise
 * CheckVersionForAutoUpdate runs and this screen waits for one of two broadcasts: performUpdate
 * starts DownloadContent, and goToMainActivity opens MainActivity. DownloadContent replaces every
 * table's rows in one transaction, saves the new versions, and always ends by opening
 * MainActivity, with a toast when it failed.
 */
package com.raldevia.codebase;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldevia.helpers.CheckVersionForAutoUpdate;
import com.raldevia.helpers.DatabaseHelper;
import com.raldevia.utilities.HTTPUtils;
import com.raldevia.utilities.Utils;
import com.sodexo.Sodexo.R;

import java.util.Map;

/**
 * The launcher: sends a user who is not logged in, or has chosen no app, to LoginActivity; else
 * downloads the chosen app's content when the server has a new version, then opens MainActivity.
 */
public class SplashScreen extends SherlockActivity {
    /**
     * Static, so it is readable without this instance; it holds true from an IsUpdate launch until
     * DownloadContent finishes.
     */
    public static boolean isUpdate;
    /**
     * Records whether the receivers were registered: the login redirect returns before registering
     * them, and unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean receiving;

    private final BroadcastReceiver performUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new DownloadContent().execute();
        }
    };

    private final BroadcastReceiver goToMainActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openMainActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
        GlobalValues.appGuid = settings.getString("appGuid", null);
        // The version keys carry the guid suffix, so each app keeps its own numbers; a missing
        // value reads as "0" and parses to 0, and a null guid makes the key end in "null".
        GlobalValues.currentVersionNumber = Integer.parseInt(settings.getString("currentVersionNumber" + GlobalValues.appGuid, "0"));
        GlobalValues.currentEncryptionVersionNumber = Integer.parseInt(settings.getString("currentEncryptionVersionNumber" + GlobalValues.appGuid, "0"));

        // A missing token reads as empty, so no token or no chosen app sends the user to log in;
        // finish() keeps the splash off the back stack.
        if (settings.getString("token", "").length() == 0 || GlobalValues.appGuid == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // With the permission given, only senders holding BROADCAST_PERMISSION can trigger these
        // receivers.
        registerReceiver(performUpdateReceiver, new IntentFilter("performUpdate"), GlobalValues.BROADCAST_PERMISSION, null);
        registerReceiver(goToMainActivityReceiver, new IntentFilter("goToMainActivity"), GlobalValues.BROADCAST_PERMISSION, null);
        receiving = true;

        // An IsUpdate launch skips the version check and downloads straight away.
        isUpdate = getIntent().getBooleanExtra("IsUpdate", false);
        if (isUpdate) {
            new DownloadContent().execute();
        } else {
            new CheckVersionForAutoUpdate(null, this).execute();
        }
    }

    @Override
    protected void onDestroy() {
        if (receiving) {
            unregisterReceiver(performUpdateReceiver);
            unregisterReceiver(goToMainActivityReceiver);
        }
        super.onDestroy();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /** Replaces the chosen app's stored content with the server's, and records its versions. */
    private class DownloadContent extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // One GET returns the whole app: a JSON object with an array for each table name,
                // plus appVersion and encryptVersion.
                String json = HTTPUtils.doHTTPGetRequest(getString(R.string.wsaddress) + "/api/tabu/App/" + GlobalValues.appGuid);
                JsonObject content = JsonParser.parseString(json).getAsJsonObject();

                SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
                // The inserts commit together only once setTransactionSuccessful is reached; an
                // exception inside the block makes endTransaction roll all of them back.
                db.beginTransaction();
                try {
                    GlobalValues.getMediaLoader().deleteAllAppData(GlobalValues.appGuid);
                    for (String table : DatabaseHelper.TABLES) {
                        // Every name in TABLES must be in the response: a missing key makes
                        // getAsJsonArray return null and the loop throw, which rolls back and
                        // takes the failure path.
                        for (JsonElement row : content.getAsJsonArray(table)) {
                            ContentValues values = new ContentValues();
                            for (Map.Entry<String, JsonElement> column : row.getAsJsonObject().entrySet()) {
                                // Values are stored as their string form and JSON nulls as SQL
                                // NULL; SQLite's column affinity turns a numeric string back into
                                // a number, so {"position": 3} is stored as 3 in an INTEGER
                                // column.
                                if (column.getValue().isJsonNull()) {
                                    values.putNull(column.getKey());
                                } else {
                                    values.put(column.getKey(), column.getValue().getAsString());
                                }
                            }
                            db.insert(table, null, values);
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // The versions are saved only after the commit, so a failed download keeps the old
                // numbers and the next check still finds the app out of date.
                GlobalValues.currentVersionNumber = content.get("appVersion").getAsInt();
                GlobalValues.currentEncryptionVersionNumber = content.get("encryptVersion").getAsInt();
                // Stored as strings, because onCreate reads them back with getString and parseInt.
                Utils.savePreferences("currentVersionNumber" + GlobalValues.appGuid, String.valueOf(GlobalValues.currentVersionNumber));
                Utils.savePreferences("currentEncryptionVersionNumber" + GlobalValues.appGuid,
                        String.valueOf(GlobalValues.currentEncryptionVersionNumber));
                return true;
            } catch (Exception e) {
                Log.e("SplashScreen", "Download failed - " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            // A failed download still opens MainActivity, over the rows left in place by the
            // rollback.
            if (!downloaded) {
                Toast.makeText(SplashScreen.this, "The download failed: showing the stored content.", Toast.LENGTH_LONG).show();
            }
            isUpdate = false;
            openMainActivity();
        }
    }
}
