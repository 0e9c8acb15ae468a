/*
 * Runs the app's main screen: a navigation drawer listing the top-level sections read from the
 * local SQLite database, and a content frame that shows one fragment for the selected section.
 * onCreate hands off to setEverythingUp. With no app id it sends the user to LoginActivity.
 * Otherwise it loads page-type and analytics settings, fills the static menuList, wires the drawer
 * and shows entry 0. displayView maps a section's stored type to a fragment and swaps it into the
 * frame. The menu list, fragment manager, drawer views and tracker are static so that static
 * callers such as displayView and sendAnalytics can reach them, which means those callers need
 * setEverythingUp to have run first. Broadcast receivers react to dialog messages, invalid tokens,
 * close requests and update notices, and a version check service runs between onStart and onStop.
 */
package com.raldevia.codebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.sodexo.Sodexo.R;
import com.raldevia.adapters.MenuListAdapter;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.enums.HomeType;
import com.raldevia.enums.SectionType;
import com.raldevia.fragments.ContactFragment;
import com.raldevia.fragments.FeedbackFragment;
import com.raldevia.fragments.FlickrGalleryFragment;
import com.raldevia.fragments.GalleryFragment;
import com.raldevia.fragments.GalleryItemFragment;
import com.raldevia.fragments.HeroHomeFragmentVersion2;
import com.raldevia.fragments.ItemsListFragment;
import com.raldevia.fragments.ItemsPageFragment;
import com.raldevia.fragments.MapFragment;
import com.raldevia.fragments.RssFragment;
import com.raldevia.fragments.SimpleFragment;
import com.raldevia.fragments.SlidingHomeFragment;
import com.raldevia.fragments.WebFragment;
import com.raldevia.fragments.YoutubeFragment;
import com.raldevia.helpers.CheckVersionForAutoUpdate;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements the Play services connection callbacks so it can pass itself to LocationClient as
 * both listeners; the callback bodies at the bottom are empty.
 */
public class MainActivity extends SherlockFragmentActivity implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    private MenuListAdapter menuAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set only by setupGoogleAnalytics when the AppSettings row holds a non-empty encrypted id;
     * while it is null, sendAnalytics and sendAnalyticsForMedia do nothing.
     */
    private static Tracker googleTracker;
    private static Tracker tabGoogleTracker;
    /**
     * Restored from the saved state on rotation. Together with GlobalValues.isComingFromBackground
     * it limits the onStart version check to the first start and to returns from the background.
     */
    private boolean checkedForAutoUpdate;
    /**
     * Static and created only when Play services report SUCCESS; onStart connects it, onStop
     * disconnects it, and getLocationClient hands it out, possibly null.
     */
    private static LocationClient locationClient;
    /**
     * Cleared when the Play services availability check in setEverythingUp fails.
     */
    private boolean isGooglePlayServicesInstalled = true;

    /**
     * Static list shared by displayView, navigateToSectionWithID and the analytics methods. The
     * drawer adapter is given this same list, so a drawer position is also an index into it.
     */
    private static ArrayList<SectionContainer> menuList = new ArrayList<SectionContainer>();
    /**
     * Set in setEverythingUp and returned by getActivity, which the static displayView uses to
     * send its broadcast.
     */
    private static Activity activity;

    private static DrawerLayout mDrawerLayout;
    private static LinearLayout mDrawerLinear;
    private static ListView mDrawerList;

    /**
     * Holds the fragment most recently built by displayView; it is reset to null at the start of
     * every call.
     */
    private static SherlockFragment fragment = null;
    private static FragmentManager fragmentManager;

    /**
     * Shows the "dialogMessage" extra of a dialogReceived broadcast in an alert with a single OK
     * button that only dismisses it. It is registered only between onResume and onPause, so
     * broadcasts sent while paused are not shown.
     */
    BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getExtras().getString("dialogMessage");

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }
    };

    /**
     * Registered in setEverythingUp and unregistered only in onDestroy, so a CloseMainActivity
     * broadcast finishes this activity even while it is paused.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.finish();
        }
    };

    /**
     * Removes the stored key and iv for the current app id plus the token and credentials, commits
     * the change synchronously, then opens LoginActivity and finishes. Unlike returnToLoginScreen,
     * it leaves the other preferences, the media cache and the database in place.
     */
    private BroadcastReceiver noValidToken = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("key" + GlobalValues.appGuid);
                editor.remove("iv" + GlobalValues.appGuid);
                editor.remove("token");
                editor.remove("username");
                editor.remove("password");
                editor.commit();

                Intent i = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(i);
                MainActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set by versionChangedReceiver, saved across rotation and checked in onStart so the update
     * entry and drop-down are rebuilt after recreation; cleared when the user taps an update
     * action.
     */
    private boolean isUpdateAvailable;

    /**
     * Reached two ways: it is handed to CheckVersionForAutoUpdate, and startVersionCheckService
     * registers it for Version_Changed. Either way it flags the update and builds the update UI.
     */
    private BroadcastReceiver versionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                isUpdateAvailable = true;
                addUpdateMenuAndDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * An Auto_Update_Required broadcast relaunches SplashScreen with IsUpdate set to true and
     * finishes this activity.
     */
    private BroadcastReceiver autoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent i = new Intent(MainActivity.this, SplashScreen.class);
            i.putExtra("IsUpdate", true);
            startActivity(i);
            MainActivity.this.finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on the first start of this instance, or after onPause has flagged a trip to the
        // background. The check itself runs only with a network connection that Connectivity rates
        // as fast. Both flags are reset afterwards, so later starts skip this block until the app
        // is backgrounded again.
        if (!checkedForAutoUpdate || GlobalValues.isComingFromBackground) {
            if (Utils.checkNetworkConnection(this)) {
                if (Connectivity.isConnectedFast(MainActivity.this)) {
                    CheckVersionForAutoUpdate cv = new CheckVersionForAutoUpdate(versionChangedReceiver, this);

                    cv.execute();
                }
            } else {
                boolean allowLogin = true;
                if (!allowLogin){
                    Intent i = new Intent(this, LoginActivity.class);
                    startActivity(i);
                    finish();
                }
            }

            GlobalValues.isComingFromBackground = false;
            checkedForAutoUpdate = true;
        }

        // Called on every start; startVersionCheckService checks the global running flag, so
        // repeated starts do not register the receiver or start the service twice.
        startVersionCheckService();
        if (locationClient != null) {
            locationClient.connect();
        }

        // The update drop-down is not part of the saved state, so it is rebuilt here whenever an
        // update is still pending, for example after rotation.
        if (isUpdateAvailable) {
            addUpdateMenuAndDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered with BROADCAST_PERMISSION, so only senders holding that permission reach
        // these receivers; they are unregistered again in onPause.
        registerReceiver(noValidToken, new IntentFilter("noValidToken"), GlobalValues.BROADCAST_PERMISSION, null);
        registerReceiver(dialogReceiver, new IntentFilter("dialogReceived"), GlobalValues.BROADCAST_PERMISSION, null);

        // Runs on every resume with a fast connection, independently of the check in onStart. A
        // first launch on a fast connection therefore runs two checks.
        if (Connectivity.isConnectedFast(MainActivity.this)) {
            CheckVersionForAutoUpdate cv = new CheckVersionForAutoUpdate(versionChangedReceiver, this);
            cv.execute();
        }

        try {
            // A registration failure is logged and the rest of onResume still runs.
            registerReceiver(autoUpdateReceiver, new IntentFilter("Auto_Update_Required"), GlobalValues.BROADCAST_PERMISSION, null);
        } catch (Exception e) {
            Log.e("MainActivity", "Error thrown registering receiver - " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A screen that has turned off counts as going to the background too, so the next onStart
        // runs the version check again.
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();

        if (Utils.isApplicationSentToBackground(this) || !isScreenOn) {
            GlobalValues.isComingFromBackground = true;
        }

        // Exceptions from unregistering, such as a receiver that was never registered, are
        // swallowed.
        try {
            unregisterReceiver(dialogReceiver);
            unregisterReceiver(noValidToken);
            unregisterReceiver(autoUpdateReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        try {
            // closeReceiver is registered in the onCreate path, so it is paired with onDestroy
            // rather than onPause.
            unregisterReceiver(closeReceiver);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The location client is disconnected before super.onStop. The version check service is
        // stopped afterwards, which also unregisters versionChangedReceiver.
        if (locationClient != null) {
            locationClient.disconnect();
        }
        super.onStop();
        stopVersionCheckService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEverythingUp(savedInstanceState);
    }

    private void setEverythingUp(Bundle savedInstanceState) {
        // An app id that is null, the literal text "null" or empty counts as missing. populateMenu
        // still runs first, then the user is sent to login, and the return also skips the Play
        // services check at the end.
        if (GlobalValues.appGuid == null || GlobalValues.appGuid.equals("null") || GlobalValues.appGuid.equals("")) {
            populateMenu();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            this.finish();
            return;
        } else {
            // Publishes this instance as the current activity for other code that reads
            // GlobalValues.
            GlobalValues.currentActivity = this;

            // For making sure nothing changes on screen rotate
            if (savedInstanceState != null) {
                checkedForAutoUpdate = savedInstanceState.getBoolean("checkedForAutoUpdate");
                isUpdateAvailable = savedInstanceState.getBoolean("isUpdateAvailable");
            }
            else {
                checkedForAutoUpdate = false;
                isUpdateAvailable = false;
            }

            // The layout must be set before any of the findViewById calls below.
            setContentView(R.layout.main_activity);
            activity = this;
            // Must be set before the first displayView call, which reads it for NEWS and GALLERY
            // sections.
            GlobalValues.isTablet = Utils.checkIsTablet(this);
            // setUpPageType and setupGoogleAnalytics each read the AppSettings row for the current
            // app id.
            setUpPageType();
            setupGoogleAnalytics();

            IntentFilter filter = new IntentFilter();
            filter.addAction("CloseMainActivity");
            registerReceiver(closeReceiver, filter, GlobalValues.BROADCAST_PERMISSION, null);

            // The drawer, the fragment manager and the toggle are wired only when the menu loads;
            // on failure only an error is logged and no section is shown.
            if (populateMenu()) {
                fragmentManager = getSupportFragmentManager();

                // Hides the drawer indicator while any fragment is stacked above the section
                // fragment, so the home button acts as up; this matches the branch order in
                // onOptionsItemSelected.
                fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            mDrawerToggle.setDrawerIndicatorEnabled(false);
                        } else {
                            mDrawerToggle.setDrawerIndicatorEnabled(true);
                        }
                    }
                });

                mDrawerLinear = (LinearLayout) findViewById(R.id.list_sliderlinear);
                mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

                // The adapter wraps the static menuList itself, so rebuilding the list changes
                // what the drawer shows.
                menuAdapter = new MenuListAdapter(MainActivity.this, menuList);

                mDrawerList.setAdapter(menuAdapter);
                mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                // Used as the custom action bar view so that the static changeActionBarTitle can
                // set the title from anywhere.
                actionBarTitleTextView = new TextView(this);
                getSupportActionBar().setCustomView(actionBarTitleTextView);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                // Invalidating the options menu on open and close makes the framework call
                // onPrepareOptionsMenu again.
                mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                        R.drawable.ic_drawer, R.string.open_menu, R.string.close_menu) {
                    public void onDrawerClosed(View view) {
                        supportInvalidateOptionsMenu();
                    }

                    public void onDrawerOpened(View drawerView) {
                        supportInvalidateOptionsMenu();
                    }
                };

                mDrawerLayout.setDrawerListener(mDrawerToggle);

                // A fresh start shows the first entry. On recreation the FragmentManager restores
                // the previous fragments, so only the drawer indicator is brought in line with the
                // restored back stack.
                if (savedInstanceState == null) {
                    displayView(0);
                } else {
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        mDrawerToggle.setDrawerIndicatorEnabled(false);
                    } else {
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                    }
                }

                setupButtons();

            } else {
                Log.e("MainActivity", "Failed To Populate Menu");
            }
        }

        // Reached only with a valid app id. It uses getActivity, which was set above. On any
        // status other than SUCCESS it shows the Play services error dialog with request code 10
        // and creates no location client.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());

        if (status != ConnectionResult.SUCCESS) {
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
            dialog.show();
            isGooglePlayServicesInstalled = false;
        } else {
            // This activity is passed as both the connection listener and the failure listener.
            locationClient = new LocationClient(getActivity(), this, this);
            locationClient.connect();
        }
    }

    /**
     * Static; it needs the TextView created in setEverythingUp, and before that the field is null.
     */
    public static void changeActionBarTitle(String title) {
        actionBarTitleTextView.setText(title);
    }

    private static TextView actionBarTitleTextView;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occured.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the change so the toggle can refresh its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in setEverythingUp when savedInstanceState is not null.
        outState.putBoolean("checkedForAutoUpdate", checkedForAutoUpdate);
        outState.putBoolean("isUpdateAvailable", isUpdateAvailable);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Home pops one stacked fragment first. With an empty stack it toggles the drawer.
            case android.R.id.home:
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else if (mDrawerLayout.isDrawerOpen(mDrawerLinear)) {
                    mDrawerLayout.closeDrawer(mDrawerLinear);
                } else {
                    mDrawerLayout.openDrawer(mDrawerLinear);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Visibility rules: with isAppChooser false, the app library entry is always hidden. With
     * justOneApp true, the library entry is hidden and logout is shown only if isAppChooser is
     * true. With justOneApp false, logout keeps its layout default.
     */
    private void setupButtons() {
        LinearLayout appLibrary = (LinearLayout) mDrawerLinear.findViewById(R.id.appLibraryLinear);
        LinearLayout singleAppLogout = (LinearLayout) mDrawerLayout.findViewById(R.id.singleAppLogoutLinear);

        if (!getResources().getBoolean(R.bool.isAppChooser)) {

            appLibrary.setVisibility(View.GONE);

        }

        if (GlobalValues.justOneApp) {
            appLibrary.setVisibility(View.GONE);
            if (getResources().getBoolean(R.bool.isAppChooser)) {
                singleAppLogout.setVisibility(View.VISIBLE);
            }
            else {
                singleAppLogout.setVisibility(View.GONE);
            }
        }

        // Turns off downloads and finishes this activity, which returns to whatever activity lies
        // beneath it.
        appLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalValues.isDownloadAllowed = false;
                finish();

            }
        });

        // Turns off downloads, then wipes the stored settings and data through
        // returnToLoginScreen.
        singleAppLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalValues.isDownloadAllowed = false;
                returnToLoginScreen();

            }
        });
    }

    /**
     * Clears every default SharedPreferences entry, the media cache and the database before
     * opening LoginActivity, so the next login starts from empty state.
     */
    public void returnToLoginScreen() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
        GlobalValues.getMediaLoader().clearCache();
        GlobalValues.resetDatabase();
        Intent i = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(i);
        MainActivity.this.finish();
    }
    // sets article page type to parallax or vanilla depending on page-type specified for that app.
    private void setUpPageType(){
        try {
            SQLiteDatabase db=GlobalValues.getDatabaseHelper().getSQLDatabase();

            Cursor c= db.rawQuery("SELECT * FROM AppSettings WHERE AppID = ?",
                    new String[] { String.valueOf(GlobalValues.appGuid) });

            // With no AppSettings row for the app id, isParallaxEnabled keeps its previous value.
            // Any stored value other than 1, for example 0 or 3, turns parallax on.
            if (c.moveToFirst()) {
                int pageArticleLayout = c.getInt(c.getColumnIndex("pageArticleLayout")); //1 is vanilla 2 is parallax

                // layout type for app, 1 = vanilla, 2 = parallax
                if (pageArticleLayout == 1) {
                    GlobalValues.isParallaxEnabled =false;
                }
                else {
                    GlobalValues.isParallaxEnabled = true;
                }
            }
            c.close();
        }
        catch (Exception e) {
            Log.e("MainActivity", "Error setting pageArticleLayout - " + e.toString());
            e.printStackTrace();
        }
    }


    private void setupGoogleAnalytics() {

        // Reset first so that a missing row or a failed query leaves the string null and skips
        // tracker setup below.
        GlobalValues.googleAnalyticsString = null;

        try {
            SQLiteDatabase db=GlobalValues.getDatabaseHelper().getSQLDatabase();

            Cursor c= db.rawQuery("SELECT * FROM AppSettings WHERE AppID = ?",
                    new String[] { String.valueOf(GlobalValues.appGuid) });

            if (c.moveToFirst()) {
                GlobalValues.googleAnalyticsString = c.getString(c.getColumnIndex("googleAnalytics"));
            }
            c.close();
        } catch (Exception e) {
            Log.e("MainActivity", "Error Getting Google Analytics String - " + e.toString());
            e.printStackTrace();
        }

        // The stored id is decrypted with EncryptionUtils before the tracker is created. If
        // decryption throws, the static googleTracker keeps whatever value it already had.
        if (GlobalValues.googleAnalyticsString != null && GlobalValues.googleAnalyticsString.length() > 0) {
            try {
                String decryptedGoogleAnalyticString = EncryptionUtils.decryptBase64String(GlobalValues.googleAnalyticsString);

                googleTracker = GoogleAnalytics.getInstance(this).getTracker(decryptedGoogleAnalyticString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true once the list is built and false on any exception; in that case menuList may
     * hold only part of the rows.
     */
    private Boolean populateMenu() {
        try {
            SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
            // Loads only top-level sections (parentId IS NULL) of the current app. rowid must be
            // selected explicitly because SELECT * leaves it out, and it is later used as
            // sectionId and as the Gallery lookup key.
            Cursor c = db.rawQuery("SELECT rowid, * FROM SectionContainer WHERE AppID = ? AND parentId IS NULL",
                    new String[] { String.valueOf(GlobalValues.appGuid) });

            // Cleared before filling, so repeated calls do not duplicate entries.
            menuList.clear();
            if (c.moveToFirst()) {
                do {
                    SectionContainer section = new SectionContainer();
                    section.rowId = c.getInt(c.getColumnIndex("rowid"));
                    section.tab_id = c.getInt(c.getColumnIndex("tab_id"));
                    section.type = c.getInt(c.getColumnIndex("type"));
                    section.tabPosition = c.getInt(c.getColumnIndex("tabPosition"));
                    section.tabText = c.getString(c.getColumnIndex("tabText"));
                    section.featuredImageId = c.getLong(c.getColumnIndex("featuredImageId"));

                    menuList.add(section);
                    Log.i("MainActivity", "name = " + section.getTabText());
                } while (c.moveToNext());
            }

            c.close();

            // Sorts ascending by tabPosition; Collections.sort is stable, so rows with equal
            // positions keep their query order. For example, positions 3, 1, 2 become 1, 2, 3.
            Collections.sort(menuList, new Comparator<SectionContainer>() {
                @Override
                public int compare(SectionContainer lhs, SectionContainer rhs) {
                    return lhs.tabPosition < rhs.tabPosition ? -1 : lhs.tabPosition == rhs.tabPosition ? 0 : 1;
                }
            });

            boolean showHomePage;
            Cursor appSettingsCursor = db.rawQuery("SELECT * FROM AppSettings WHERE AppID = ?",
                    new String[] { String.valueOf(GlobalValues.appGuid) });

            // The home page is shown only when showHomePage is exactly 1; a missing settings row
            // also means no home entry.
            if (appSettingsCursor.moveToFirst()) {
                int returnedShowHomePageValue = appSettingsCursor.getInt(appSettingsCursor.getColumnIndex("showHomePage"));
                if (returnedShowHomePageValue == 1) {
                    showHomePage = true;
                } else {
                    showHomePage = false;
                }
            } else {
                showHomePage = false;
            }

            appSettingsCursor.close();

            // The home entry is inserted at index 0 after sorting, so it is always first and is
            // what displayView(0) and the back key land on. It is given only a type and a title.
            if (showHomePage) {
                Cursor homeCursor = db.rawQuery("SELECT rowid, * FROM Home WHERE AppID = ?",
                        new String[] { String.valueOf(GlobalValues.appGuid) });

                if (homeCursor.moveToFirst()) {
                    // Read here and used later by displayView to choose between the HERO and
                    // CAROUSEL home fragments.
                    GlobalValues.homeSectionLayout = homeCursor.getInt(homeCursor.getColumnIndex("layout"));

                    SectionContainer newHome = new SectionContainer();
                    newHome.type = SectionType.HOME.value; // Go to home page section
                    newHome.tabText = homeCursor.getString(homeCursor.getColumnIndex("title"));

                    menuList.add(0, newHome);
                }

                homeCursor.close();
            }

            return true;
        } catch (Exception ex) {
            Log.e("MainActivity", "Error thrown populating menu - " + ex.toString());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Tapping the section already shown only closes the drawer; any other position rebuilds the
     * content through displayView, which closes the drawer itself.
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (GlobalValues.currentMenuPosition != position) {
                displayView(position);
            }
            else {
                mDrawerLayout.closeDrawer(mDrawerLinear);
            }
        }
    }

    /**
     * Static; it relies on menuList, fragmentManager, mDrawerList and mDrawerLayout having been
     * set in setEverythingUp, and menuList.get throws for a position outside the list.
     */
    public static void displayView(int position) {
        // update the main content by replacing fragments
        int sectionType = menuList.get(position).type;
        fragment = null;

        int galleryOption = 0;
        boolean isFlickrGallery = false;

        // The section's stored integer type picks the fragment; when no case creates one, fragment
        // stays null and the error branch at the end only logs.
        switch (SectionType.valueOf(sectionType)) {
            case HOME:
                // The home layout comes from the Home table row read in populateMenu.
                switch (HomeType.valueOf(GlobalValues.homeSectionLayout)) {
                    case HERO:
                        fragment = new HeroHomeFragmentVersion2();
                        break;

                    case CAROUSEL:
                        fragment = new SlidingHomeFragment();
                        break;

                    default:
                        Log.w("MainActivity", "Trying to load home section with unrecognised type");
                        break;
                }
                Log.w("MainActivity", "Trying to load page with unrecognised type");
                break;

            case SIMPLE:
                fragment = new SimpleFragment();
                break;

            case WEB:
                fragment = new WebFragment();
                break;

            case MAP:
                fragment = new MapFragment();
                break;

            case CONTACT:
                fragment = new ContactFragment();
                break;

            case NEWS:
                // Tablets get the paged news fragment and phones the list fragment.
                if (GlobalValues.isTablet) {
                    fragment = new ItemsPageFragment();
                }
                else {
                    fragment = new ItemsListFragment();
                }
                break;

            case RSS:
                fragment = new RssFragment();
                break;

            case FEEDBACK:
                fragment = new FeedbackFragment();
                break;

            case YOUTUBE:
                fragment = new YoutubeFragment();
                break;

            // Reads this section's Gallery row twice: first to see whether flickrUserName is
            // non-empty, then for galleryOption. If either query fails, the defaults stay at false
            // and 0, which leads to GalleryFragment.
            case GALLERY:
                try {
                    SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();

                    Cursor flickrCursor = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + menuList.get(position).rowId, null);

                    if (flickrCursor.moveToFirst()) {
                        String flickrUsername = flickrCursor.getString(flickrCursor.getColumnIndex("flickrUserName"));
                        if (!flickrUsername.equals("")) {
                            isFlickrGallery = true;
                        }
                    }

                    flickrCursor.close();

                    Cursor c = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + menuList.get(position).rowId, null);

                    if (c.moveToFirst()) {
                        galleryOption = c.getInt(c.getColumnIndex("galleryOption"));
                    }
                    c.close();
                }
                catch (Exception e) {
                    Log.e("MainActivity", "Error Getting Gallery Option - " + e.toString());
                    e.printStackTrace();
                }

                // Examples: a non-empty user name with option 0 gives FlickrGalleryFragment, and
                // with any other option gives GalleryItemFragment. An empty user name on a tablet
                // with option 2 gives GalleryItemFragment. On a phone an empty user name always
                // gives GalleryFragment.
                if (!isFlickrGallery) {
                    if (GlobalValues.isTablet) {
                        if (galleryOption != 0) {
                            fragment = new GalleryItemFragment();
                        }
                        else {
                            fragment = new GalleryFragment();
                        }
                    }
                    else {
                        fragment = new GalleryFragment();
                    }
                } else {
                    if (galleryOption != 0) {
                        fragment = new GalleryItemFragment();
                    }
                    else {
                        fragment = new FlickrGalleryFragment();
                    }
                }
                break;

            // Only logs; fragment stays null, so the screen does not change.
            case TWITTER:
                Log.i("MainActivity", "Twitter Selected");
                break;

            default:
                Log.w("MainActivity", "Trying to load page with unrecognised type");
                break;
        }

        if (fragment != null) {
            // sectionId is the SectionContainer rowid, which is what the fragments receive to find
            // their content.
            Bundle args = new Bundle();
            args.putInt("sectionId", menuList.get(position).rowId);
            args.putLong("featuredImageId", menuList.get(position).featuredImageId);

            // A tabText containing "Home" is passed unchanged; any other title goes through
            // getTabText() on SectionContainer.
            if (menuList.get(position).tabText.contains("Home")) {
                args.putString("title", menuList.get(position).tabText);
            }
            else {
                args.putString("title", menuList.get(position).getTabText());
            }

            fragment.setArguments(args);
                // Clears the whole back stack so the new section starts at the root; the
                // back-stack listener then shows the drawer indicator again.
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // Sends the stop_image_async action so that any receivers listening for it can
                // stop image work before the content is replaced.
                Intent i = new Intent("stop_image_async");
                getActivity().sendBroadcast(i);

            if (GlobalValues.currentMarkerTitle != null) {
                GlobalValues.currentMarkerTitle = null;
            }

            // The replace is not added to the back stack, so back from a section goes through
            // onKeyDown, which jumps to entry 0.
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();


            // update selected item, then close the drawer
            mDrawerList.setSelection(position);
            // Stored before sendAnalytics runs, because sendAnalytics reads this position to pick
            // the tab text.
            GlobalValues.currentMenuPosition = position;
            sendAnalytics(null, null);
            mDrawerLayout.closeDrawer(mDrawerLinear);
        } else {
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setSubTitle(String subtitle) {
        getSupportActionBar().setSubtitle(subtitle);
    }

    public boolean isNavTrayOpen() {
        return mDrawerLayout.isDrawerOpen(mDrawerLinear);
    }

    /**
     * Linear search by tab_id in which the first match wins. If no section matches, menuIndex
     * stays 0 and the first entry is shown.
     */
    public void navigateToSectionWithID(long tabId) {
        int menuIndex = 0;
        int index = 0;

        for (SectionContainer section : menuList) {
            if (section.tab_id == tabId) {
                menuIndex = index;
                break;
            }

            index++;
        }

        displayView(menuIndex);
    }

    /**
     * Builds the screen name from the current tab text. Example: tab "News", subsection "Sport"
     * and headline "Match" give "News ... Sport | Match". A subsection equal to the tab text is
     * left out, giving "News | Match". It sets the tracker's &cd field to that string and sends an
     * app view.
     */
    public static void sendAnalytics(String subsectionTitle, String headline) {

        if (googleTracker != null) {
            String trackingString = menuList.get(GlobalValues.currentMenuPosition).getTabText();
            if (subsectionTitle != null) {
                if (!subsectionTitle.equals(trackingString)) {
                    trackingString += " ... " + subsectionTitle;
                }
            }
            if (headline != null) {
                trackingString += " | " + headline;
            }
            googleTracker.set("&cd", trackingString);
            googleTracker.send(MapBuilder.createAppView().build());

        }
    }

    /**
     * Same as sendAnalytics but always appends the media name, for example "Gallery ... clip".
     */
    public void sendAnalyticsForMedia(String mediaName) {

        if (googleTracker != null) {
            String trackingString = menuList.get(GlobalValues.currentMenuPosition).getTabText() + " ... " + mediaName;

            googleTracker.set("&cd", trackingString);
            googleTracker.send(MapBuilder.createAppView().build());
        }
    }

    /**
     * The running flag lives in GlobalValues, so it is shared beyond this instance. Stopping
     * unregisters versionChangedReceiver and stops the service, with unregister errors ignored.
     */
    private void stopVersionCheckService() {
        if (GlobalValues.versionCheckServiceRunning) {
            try {
                unregisterReceiver(versionChangedReceiver);
            } catch (Exception ignored) {}
            stopService(GlobalValues.versionCheckService);

            GlobalValues.versionCheckServiceRunning = false;
        }
    }

    /**
     * A failed registration is ignored; the service is still started and marked as running.
     */
    public void startVersionCheckService() {
        if (!GlobalValues.versionCheckServiceRunning) {
            try {
                registerReceiver(versionChangedReceiver, new IntentFilter("Version_Changed"), GlobalValues.BROADCAST_PERMISSION, null);
            } catch (Exception ignored) {}
            startService(GlobalValues.versionCheckService);
            GlobalValues.versionCheckServiceRunning = true;
        }
    }

    /**
     * Shows the update entry in the drawer and an animated drop-down centred at the top of the
     * main layout. Both update actions turn off downloads, relaunch SplashScreen with IsUpdate set
     * to true, hide the entry, finish and clear isUpdateAvailable.
     */
    private void addUpdateMenuAndDialog() {
        final LinearLayout updateLinear = (LinearLayout) mDrawerLinear.findViewById(R.id.updateLinear);

        updateLinear.setVisibility(View.VISIBLE);

        updateLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalValues.isDownloadAllowed = false;

                Intent i = new Intent(MainActivity.this, SplashScreen.class);
                i.putExtra("IsUpdate", true);
                MainActivity.this.startActivity(i);
                updateLinear.setVisibility(View.GONE);
                MainActivity.this.finish();
                isUpdateAvailable = false;
            }
        });

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout) mDrawerLayout.findViewById(R.id.main_activity_relative);

        // Inflated against rl without attaching, so the explicit LayoutParams below set its size
        // from the dimension resources.
        final View updateDropdown = inflater.inflate(R.layout.update_drop_down, rl, false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.update_dropdown_width),
                (int) getResources().getDimension(R.dimen.update_dropdown_height));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        updateDropdown.setLayoutParams(params);

        // Removes whatever child of rl carries the id updateDropDown before adding the newly
        // inflated view.
        rl.removeView(rl.findViewById(R.id.updateDropDown));
        rl.addView(updateDropdown);

        Animation pumpAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.pump_top);
        updateDropdown.startAnimation(pumpAnimation);

        TextView updateNow = (TextView) updateDropdown.findViewById(R.id.updateNow);
        TextView updateLater = (TextView) updateDropdown.findViewById(R.id.updateLater);

        // Same action as the drawer update entry above.
        updateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalValues.isDownloadAllowed = false;

                Intent i = new Intent(MainActivity.this, SplashScreen.class);
                i.putExtra("IsUpdate", true);
                MainActivity.this.startActivity(i);
                updateLinear.setVisibility(View.GONE);
                MainActivity.this.finish();
                isUpdateAvailable = false;
            }
        });

        // "Later" only hides the drop-down. The drawer entry stays visible and isUpdateAvailable
        // stays true, so the next onStart shows the drop-down again.
        updateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDropdown.setVisibility(View.GONE);
            }
        });

        // Stop service as we have already found an update
        stopVersionCheckService();
    }

    /**
     * Returns the static reference set by the most recent setEverythingUp with a valid app id.
     */
    public static Activity getActivity() {
        return activity;
    }

    /**
     * Null until Play services are found available in setEverythingUp.
     */
    public static LocationClient getLocationClient() {

        return locationClient;
    }

    /**
     * Left empty: connection results are not acted on here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Handles only the first back press event, because a repeat count of 0 excludes held-key
     * repeats; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            int index = getSupportFragmentManager().getBackStackEntryCount();

            // With an empty stack, back returns to entry 0 if another section is shown; from entry
            // 0 it turns off downloads and finishes.
            if (index == 0) {
                if (GlobalValues.currentMenuPosition != 0) {
                    displayView(0);
                } else {
                    GlobalValues.isDownloadAllowed = false;
                    finish();
                }
            } else {
                // Sets GalleryItemFragment.isImage before the synchronous pop, so the fragment
                // being revealed reads the new value.
                GalleryItemFragment.isImage = true;
                fragmentManager.popBackStackImmediate();
            }
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
