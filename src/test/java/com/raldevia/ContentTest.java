/*
 * Tests the content flow end to end against the stub server. It covers the first download after
 * login, reuse of stored content, the redirect to login, a failed download, version raises on the
 * server, the update bar that the version check brings up, and the rule for a fast connection.
 * Each test starts from AppHost's fresh server copy and reset globals.
 */
package com.raldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.raldevia.codebase.AppChooserActivity;
import com.raldevia.codebase.Connectivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.MainActivity;
import com.raldevia.codebase.SplashScreen;
import com.raldevia.helpers.VersionCheckService;
import com.sodexo.Sodexo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class ContentTest extends AppHost {

    private static String stored(String key) {
        // Returns null when the key was never stored.
        return PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext()).getString(key, null);
    }

    /** Waits for the SplashScreen that the main screen opens for an update. */
    private static Intent updateFrom(MainActivity main) {
        Intent splash = next(main);
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        // IsUpdate marks a SplashScreen started for an update rather than for a first download.
        assertTrue(splash.getBooleanExtra("IsUpdate", false));
        return splash;
    }

    @Test
    public void newVersionIsDownloadedBeforeMainOpens() {
        MainActivity main = openMain(HARBOUR);

        // The app has ten sections, and the menu then shows eleven entries, one more than the
        // sections.
        assertEquals(10, sections(HARBOUR));
        assertEquals("1", stored("currentVersionNumber" + HARBOUR));
        assertEquals(11, ((ListView) main.findViewById(R.id.list_slidermenu)).getCount());
    }

    @Test
    public void sameVersionOpensMainWithoutDownload() {
        openMain(HARBOUR);
        // Emptying Item lets the check below prove that no download happened, since a download
        // would refill it.
        GlobalValues.getDatabaseHelper().getSQLDatabase().delete("Item", null, null);

        Intent main = next(launch(SplashScreen.class, null));

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(0, GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery("SELECT * FROM Item", null).getCount());
    }

    @Test
    public void withoutTokenSplashOpensLogin() {
        SplashScreen splash = launch(SplashScreen.class, null);

        assertTrue(splash.isFinishing());
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void failedDownloadSaysSoAndOpensMain() {
        // Forcing IsUpdate and then stopping the server makes the splash attempt a download that
        // cannot reach the server.
        Intent splash = next(launch(AppChooserActivity.class, login("one@example.org", "campus1"))).putExtra("IsUpdate", true);
        server.stop(0);

        Intent main = next(launch(SplashScreen.class, splash));

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("The download failed: showing the stored content.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void raisedServerVersionsDownloadAgain() throws Exception {
        openMain(HARBOUR);
        setServerNumber(HARBOUR, "appVersion", 2);

        // A MainActivity launched after the server's appVersion rises starts an update
        // SplashScreen, and finishing that splash stores "2".
        launch(MainActivity.class, next(launch(SplashScreen.class, updateFrom(launch(MainActivity.class, null)))));
        assertEquals("2", stored("currentVersionNumber" + HARBOUR));

        setServerNumber(HARBOUR, "encryptVersion", 2);
        Intent splash = updateFrom(launch(MainActivity.class, null));
        // A raised encryptVersion removes the app's sections before the splash even runs; the
        // splash then downloads all ten again.
        assertEquals(0, sections(HARBOUR));

        next(launch(SplashScreen.class, splash));
        assertEquals(10, sections(HARBOUR));
        assertEquals("2", stored("currentEncryptionVersionNumber" + HARBOUR));
    }

    @Test
    public void versionCheckServiceShowsTheUpdate() throws Exception {
        MainActivity main = openMain(HARBOUR);
        // Robolectric records started services without running them, so the test builds the
        // service itself from the recorded Intent.
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VersionCheckService.class.getName(), service.getComponent().getClassName());

        // Raising the version before startCommand lets the first check see the change.
        setServerNumber(HARBOUR, "appVersion", 2);
        ServiceController<VersionCheckService> controller = Robolectric.buildService(VersionCheckService.class, service).create().startCommand(0, 1);
        waitFor(() -> main.findViewById(R.id.updateLinear).getVisibility() == View.VISIBLE);
        // Destroying the service interrupts the check thread, so it does not keep polling after
        // the test.
        controller.destroy();

        View later = main.findViewById(R.id.updateLater);
        later.performClick();
        // Update later hides the bar, which is the parent of the button.
        assertEquals(View.GONE, ((View) later.getParent()).getVisibility());
        main.findViewById(R.id.updateNow).performClick();
        updateFrom(main);
        // Update now starts the update SplashScreen and finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void twoGMobileIsNotFast() {
        // EDGE is a 2G type and counts as slow, while LTE counts as fast.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertFalse(Connectivity.isConnectedFast(RuntimeEnvironment.getApplication()));

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(Connectivity.isConnectedFast(RuntimeEnvironment.getApplication()));
    }
}
