/*
 * Runs one background thread per service instance. The thread fetches the chosen app's version as
 * JSON every five minutes and sends the Version_Changed broadcast whenever it differs from
 * GlobalValues.currentVersionNumber. onStartCommand starts the thread once, and onDestroy
 * interrupts it, which ends the loop.
 */
package com.raldevia.helpers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.AppEncryptVersionModel;
import com.raldevia.utilities.HTTPUtils;
import com.sodexo.Sodexo.R;

/**
 * While started, asks the server for the chosen app's version at once and then every few minutes,
 * and broadcasts Version_Changed when it differs from the running one.
 */
public class VersionCheckService extends Service implements Runnable {
    /**
     * 5 × 60 × 1000 = 300000 ms, so five minutes pass between checks.
     */
    private static final long INTERVAL_MILLIS = 5 * 60 * 1000;
    private Thread thread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the running thread, so only one loop polls.
        if (thread == null) {
            thread = new Thread(this, "VersionCheckService");
            thread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void run() {
        // The url is built once, with the guid chosen when the thread starts.
        String url = getString(R.string.wsaddress) + "/api/tabu/AppVersion/" + GlobalValues.appGuid;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                AppEncryptVersionModel version = new Gson().fromJson(HTTPUtils.doHTTPGetRequest(url), AppEncryptVersionModel.class);
                if (version.appVersion != GlobalValues.currentVersionNumber) {
                    // The broadcast repeats at each interval for as long as the numbers differ.
                    sendBroadcast(new Intent("Version_Changed"));
                }
            } catch (Exception e) {
                // Any failure, whether from the network, the parse or a missing answer, is logged
                // and retried at the next interval.
                Log.e("VersionCheckService", "Version check failed - " + e);
            }
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread at once.
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
