/*
 * Base for the Robolectric tests. Before each test it starts the stub server on a temporary copy
 * of the server data, puts the device on Wi-Fi and resets the static fields of GlobalValues. The
 * helpers then drive the app's own screens in order, from login to the app chooser, SplashScreen
 * and MainActivity, building each activity from the Intent the previous one started. waitFor runs
 * the main looper, so background work can post its results.
 */
package com.raldevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldevia.codebase.AppChooserActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.MainActivity;
import com.raldevia.codebase.SplashScreen;
import com.sodexo.Sodexo.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Plays Android's part for the app: runs the stub server on a copy of its data, builds the activities that the app starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /**
     * Guids of the two apps in the stub data; openMain treats HARBOUR as the app picked from a
     * list.
     */
    protected static final String HARBOUR = "3f1c2a10-aaaa-4e01-9d00-000000000001";
    protected static final String CAMPUS = "3f1c2a10-bbbb-4e01-9d00-000000000002";
    protected Path data;
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Working on a copy lets setServerNumber change the server's answers without touching the
        // stub file that all tests share.
        data = Files.createTempFile("data", ".json");
        Files.copy(Path.of("stubs/server/data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        server = StubServer.start(18765, data, Path.of("stubs/server/files"));
        network(ConnectivityManager.TYPE_WIFI, 0);
        // Static fields outlive a test in the same JVM, so each test starts with no chosen app, no
        // running version check and the first menu entry.
        GlobalValues.appGuid = null;
        GlobalValues.justOneApp = false;
        GlobalValues.versionCheckServiceRunning = false;
        GlobalValues.currentMenuPosition = 0;
    }

    @After
    public void stopServer() {
        // A delay of zero stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /** Puts the device on a connected network of that type and subtype. */
    protected static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports this connected network to everything that asks the
        // ConnectivityManager, such as Utils.checkNetworkConnection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Changes one number of the app in the server's data file. */
    protected void setServerNumber(String guid, String field, int value) throws Exception {
        JsonObject all = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        // The file holds the apps keyed by guid. The field is added to that app's object or
        // overwritten there, and the whole file is written back to the path the stub server was
        // started with.
        all.getAsJsonObject("apps").getAsJsonObject(guid).addProperty(field, value);
        Files.writeString(data, all.toString());
    }

    /** The number of rows of the app's sections. */
    protected static long sections(String guid) {
        // Counts only this app's section rows, so other apps' content does not affect the result.
        return DatabaseUtils.queryNumEntries(GlobalValues.getDatabaseHelper().getSQLDatabase(), "SectionContainer", "AppID = ?", new String[] { guid });
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Fails the test after ten seconds rather than hanging when the awaited state
                // never arrives.
                throw new AssertionError("timed out");
            }
            // Idling runs what background tasks posted to the main thread, such as AsyncTask
            // results; the short sleep lets worker threads make progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds the activity as Android does: created, then started, resumed and shown unless it finished. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finishes in onCreate, as SplashScreen does without a token, is not
        // started or resumed, just as on a device.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Waits for the activity that this one starts. */
    protected static Intent next(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the Intent it found.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Submits the credentials on a new login screen. */
    protected static LoginActivity submit(String username, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit).performClick();
        return login;
    }

    /** Logs in with the login screen, and returns what it starts. */
    protected static Intent login(String username, String password) {
        return next(submit(username, password));
    }

    /** Logs in, chooses the app and downloads it: the main screen that opens. */
    protected static MainActivity openMain(String guid) {
        Intent splash;
        if (guid.equals(HARBOUR)) {
            AppChooserActivity chooser = launch(AppChooserActivity.class, login("two@example.org", "harbour1"));
            // Tapping the first row picks the app from the chooser's list.
            shadowOf(chooser.getListView()).performItemClick(0);
            splash = next(chooser);
        } else {
            // Here the chooser starts the SplashScreen without a tap.
            splash = next(launch(AppChooserActivity.class, login("one@example.org", "campus1")));
        }
        // SplashScreen downloads the content and then starts MainActivity, which is built from
        // that Intent.
        return launch(MainActivity.class, next(launch(SplashScreen.class, splash)));
    }
}
