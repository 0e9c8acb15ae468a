/*
 * Loads images for image views off the main thread. Each download is kept as a file under the
 * cache folder, so later requests for the same url decode the stored file. Every load is listed in
 * loads until it finishes, and the stop_image_async broadcast cancels all that are still listed.
 * Files sit in a subfolder named after the chosen app's guid, which lets deleteAllAppData drop one
 * app's media and clearCache drop all of it.
 */
package com.raldevia.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.raldevia.codebase.GlobalValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads images once into a cache folder of the app that shows them and sets them on image views.
 * The broadcast stop_image_async cancels the loads under way.
 */
public class MediaLoader {
    /**
     * Root of all cached media: cacheDir/media, with one subfolder per app guid.
     */
    private final File cacheRoot;
    /**
     * Unfinished loads. The receiver and onPostExecute both change this list, so every access
     * locks on it.
     */
    private final List<AsyncTask<?, ?, ?>> loads = new ArrayList<AsyncTask<?, ?, ?>>();

    public MediaLoader(Context context) {
        cacheRoot = new File(context.getCacheDir(), "media");
        // Only broadcasts from senders holding GlobalValues.BROADCAST_PERMISSION reach this
        // receiver. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so clearing
        // the list here is what drops those entries.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (loads) {
                    for (AsyncTask<?, ?, ?> load : loads) {
                        load.cancel(true);
                    }
                    loads.clear();
                }
            }
        }, new IntentFilter("stop_image_async"), GlobalValues.BROADCAST_PERMISSION, null);
    }

    public void displayImage(final String url, final ImageView view) {
        // The name is the url's hash code in hex; for example, a hash code of -1 gives "ffffffff"
        // inside the current app's folder.
        final File file = new File(new File(cacheRoot, String.valueOf(GlobalValues.appGuid)), Integer.toHexString(url.hashCode()));
        AsyncTask<Void, Void, Bitmap> load = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // Only a completed download exists under this name, because download writes to
                    // a .part file first.
                    if (!file.exists()) {
                        download(url, file);
                    }
                    return BitmapFactory.decodeFile(file.getPath());
                } catch (IOException e) {
                    Log.e("MediaLoader", "Failed to load " + url + " - " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                synchronized (loads) {
                    loads.remove(this);
                }
                // When the load fails, the view keeps whatever it already showed.
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        synchronized (loads) {
            loads.add(load);
        }
        // The thread pool lets several images load at once, instead of queueing on the serial
        // default executor.
        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void download(String url, File file) throws IOException {
        // Creates the app's subfolder on its first download.
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        // The rename comes only after both streams close, so a half-written file never carries the
        // final name.
        part.renameTo(file);
    }

    public void clearCache() {
        delete(cacheRoot);
    }

    /** Deletes the app's rows in every table, and its cached media. */
    public void deleteAllAppData(String appGuid) {
        SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
        String[] args = { String.valueOf(appGuid) };
        // Gallery and Item rows are found through their section's rowid, so they must go before
        // SectionContainer. Deleting the sections first would leave the subquery empty and those
        // rows behind.
        String sections = "SectionContainerID IN (SELECT rowid FROM SectionContainer WHERE AppID = ?)";
        db.delete("Gallery", sections, args);
        db.delete("Item", sections, args);
        db.delete("SectionContainer", "AppID = ?", args);
        db.delete("AppSettings", "AppID = ?", args);
        db.delete("Home", "AppID = ?", args);
        delete(new File(cacheRoot, String.valueOf(appGuid)));
    }

    /**
     * Deletes children first because File.delete fails on a non-empty folder. listFiles returns
     * null for plain files and missing paths, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
