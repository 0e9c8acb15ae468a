/*
 * Checks login and the choice of app through AppHost's helpers: login gives the Intent that
 * follows a login with the given credentials, launch starts an activity with an Intent, submit
 * returns the LoginActivity that sent the credentials, and waitFor polls until a condition holds.
 * Each test then reads what the app left behind: the preferences, a toast or dialog, or the next
 * activity started.
 */
package com.raldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.raldevia.codebase.AppChooserActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.SplashScreen;
import com.raldevia.helpers.RequestApps;
import com.raldevia.utilities.Utils;
import com.sodexo.Sodexo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

public class LoginTest extends AppHost {

    /**
     * The default store of the app's context, where login is expected to save the token, the date,
     * appGuid and each app's key and iv.
     */
    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
    }

    @Test
    public void rightCredentialsStoreTheTokenAndListTheApps() {
        AppChooserActivity chooser = launch(AppChooserActivity.class, login("two@example.org", "harbour1"));

        assertFalse(settings().getString("token", "").isEmpty());
        // The stub server sends .issued as RFC 1123 text, which always has a comma after the day
        // name, so a date without one shows that the app did not store that text unchanged.
        assertFalse(settings().getString("date", "").contains(","));
        assertEquals(2, chooser.getListAdapter().getCount());
        assertEquals("Harbour Guide", chooser.getListAdapter().getItem(0));
        assertEquals("Campus News", chooser.getListAdapter().getItem(1));
    }

    @Test
    public void wrongPasswordToastsAndShowsSubmitAgain() {
        LoginActivity login = submit("two@example.org", "wrong");
        // The toast comes only after the stub answers 400 invalid_grant, hence the wait.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("You have entered an invalid username/password. Please try again", ShadowToast.getTextOfLatestToast());
        // After a failure the button must return and the progress bar hide, so the user can try
        // again.
        assertEquals(View.VISIBLE, login.findViewById(R.id.submit).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void unconfirmedAccountShowsTheServersMessageAndResends() {
        submit("new@example.org", "confirm1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals("Login Error", shadowOf(dialog).getTitle().toString());
        // The stub sends this text as Message with status 403, and the app must show it as the
        // dialog's message.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Please confirm your email address"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected toast is the app's own wording, not the stub's Message, and the
        // server-error toast must never appear.
        waitFor(() -> ShadowToast.showedToast("Resend successful. Please check your email for the confirmation."));
        assertFalse(ShadowToast.showedToast("There was an internal server error. Please try again"));
    }

    @Test
    public void serverErrorOnLoginOpensLoginAgain() throws Exception {
        // A lone brace is not valid JSON, so a server that parses this file on each request, as
        // StubServer does, answers 500, and login must lead back to LoginActivity.
        Files.writeString(data, "{");
        assertEquals(LoginActivity.class.getName(), login("two@example.org", "harbour1").getComponent().getClassName());
    }

    @Test
    public void accountWithoutAppsShowsNoApps() {
        LoginActivity login = submit("none@example.org", "empty1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(login.getString(R.string.no_apps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theOnlyAppIsChosenAtOnce() {
        AppChooserActivity chooser = launch(AppChooserActivity.class, login("one@example.org", "campus1"));

        // With one app the chooser finishes itself and goes straight to SplashScreen, with that
        // app's guid saved.
        assertTrue(chooser.isFinishing());
        assertTrue(GlobalValues.justOneApp);
        assertEquals(SplashScreen.class.getName(), next(chooser).getComponent().getClassName());
        assertEquals(CAMPUS, settings().getString("appGuid", null));
    }

    @Test
    public void choosingAnAppStoresItsGuidKeyAndIv() {
        AppChooserActivity chooser = launch(AppChooserActivity.class, login("two@example.org", "harbour1"));
        // Position 1 is the second row, which is Campus News by the order the first test checks.
        shadowOf(chooser.getListView()).performItemClick(1);

        Intent splash = next(chooser);
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertFalse(chooser.isFinishing());
        assertEquals(CAMPUS, GlobalValues.appGuid);
        assertEquals(CAMPUS, settings().getString("appGuid", null));
        // The key and iv names end with the app guid, so each app keeps its own pair.
        assertEquals("dC/FDUS7m+exxHEF5ji3Eg==", settings().getString("key" + CAMPUS, null));
        assertEquals("t0n/HYtG6FIvYDCIlp9nNw==", settings().getString("iv" + CAMPUS, null));
    }

    @Test
    public void staleTokenIsRenewedAtTheTokenAddress() {
        // The stub server keeps tokens in memory only, so this token is unknown there and any
        // /api/ call that carries it gets 401.
        Utils.savePreferences("token", "stale");
        LoginActivity login = launch(LoginActivity.class, null);
        new RequestApps(login.getString(R.string.wsaddress) + "/api/v1.1/access/master", "two@example.org", "harbour1",
                (ProgressBar) login.findViewById(R.id.progress), (Button) login.findViewById(R.id.submit), login).execute();

        // Reaching the chooser with a different token saved shows that RequestApps fetched a new
        // token and tried again.
        assertEquals(AppChooserActivity.class.getName(), next(login).getComponent().getClassName());
        assertFalse(settings().getString("token", "").equals("stale"));
    }
}
