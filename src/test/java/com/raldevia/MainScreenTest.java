/*
 * Walks the main screen of an app opened by AppHost's openMain, checking the drawer menu, the
 * fragment in frame_container and what each tap starts. The helpers chain: section calls the
 * static MainActivity.displayView, content takes the first child of the shown fragment's view
 * after idling the main looper, rows waits for a list or grid inside it, and tap clicks a row and
 * returns the data of the Intent started next. Some tests change the app's SQL database after
 * opening to reach cases that the served data lacks.
 */
package com.raldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.fragments.GalleryItemFragment;
import com.raldevia.fragments.ItemsListFragment;
import com.raldevia.fragments.ItemsPageFragment;
import com.raldevia.fragments.MapFragment;
import com.raldevia.fragments.SlidingHomeFragment;
import com.sodexo.Sodexo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppHost {
    private MainActivity main;

    /**
     * Fragment transactions are committed on the main looper, so the looper is idled before the
     * lookup.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The view that the shown fragment made. */
    private View content() {
        // A fragment whose root is not a ViewGroup throws ClassCastException here.
        return ((ViewGroup) shown().getView()).getChildAt(0);
    }

    /** Opens the menu's section at that position and returns the view of its fragment. */
    private View section(int position) {
        MainActivity.displayView(position);
        return content();
    }

    /** Lets the drawer finish sliding. */
    private void settle() {
        // Drawing the decor view runs computeScroll, which advances a sliding drawer such as
        // DrawerLayout. Twenty steps of 50 ms give one second of animation, and a 1x1 bitmap is
        // enough to draw on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /** The list or grid that the view is, or holds once loaded. */
    private AbsListView rows(View view) {
        // Content may load after the fragment appears, so this waits for the view to be a list or
        // to hold a first child.
        waitFor(() -> view instanceof AbsListView || ((ViewGroup) view).getChildCount() > 0);
        return (AbsListView) (view instanceof AbsListView ? view : ((ViewGroup) view).getChildAt(0));
    }

    /** Taps the row and returns the url that the app opens. */
    private String tap(View view, int position) {
        shadowOf(rows(view)).performItemClick(position);
        // next gives the Intent that was started, and getDataString gives its URI, such as a tel:
        // or geo: address.
        return next(main).getDataString();
    }

    @Test
    public void drawerListsTopSectionsInOrderWithDecryptedNames() {
        main = openMain(HARBOUR);
        ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < drawer.getCount(); i++) {
            // getView without a convertView builds a fresh row, so the text is what the adapter
            // shows now.
            names.add(((TextView) drawer.getAdapter().getView(i, null, drawer)).getText().toString());
        }
        assertEquals(Arrays.asList("Home", "Website", "About us", "Find us", "Contact", "News", "Blog", "Feedback", "Videos",
                "Photos", "Flickr"), names);
        // The item keeps tabText as served, which the stub server encrypts, so only the shown name
        // is decrypted.
        assertFalse(((SectionContainer) drawer.getAdapter().getItem(1)).tabText.equals("Website"));
    }

    @Test
    public void eachSectionShowsItsItems() {
        main = openMain(HARBOUR);
        assertEquals("Find us", ((TextView) rows(content()).getAdapter().getView(2, null, null)).getText());
        shadowOf(rows(content())).performItemClick(2);
        // Tapping Find us on the home list must show a MapFragment.
        assertTrue(shown() instanceof MapFragment);

        assertEquals("http://localhost:18765/files/about.html", shadowOf((WebView) section(1)).getLastLoadedUrl());
        assertEquals("Website", main.getSupportActionBar().getTitle());
        String simple = ((TextView) ((ScrollView) section(2)).getChildAt(0)).getText().toString();
        assertTrue(simple.contains("Who we are") && simple.contains("We look after the harbour"));
        assertEquals("geo:50.3650,-4.1450?q=Ferry+terminal", tap(section(3), 1));
        // Besides the geo: URI, the title of the tapped place is kept in GlobalValues.
        assertEquals("Ferry terminal", GlobalValues.currentMarkerTitle);
        assertEquals("tel:01234567890", tap(section(4), 0));

        shadowOf(rows(section(5))).performItemClick(1);
        // The pager opens at the index of the tapped article, 1, and back then returns to the news
        // list.
        assertEquals(1, ((ViewPager) content()).getCurrentItem());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Regatta week", rows(content()).getItemAtPosition(0).toString());

        assertEquals("Seals seen at the pier", rows(section(6)).getItemAtPosition(1));
        assertEquals("http://localhost:18765/files/about.html#seals", tap(content(), 1));

        ViewGroup feedback = (ViewGroup) section(7);
        // Child 1 is the send button and child 0 the text box. Each toast carries the stub's
        // Message, first for an empty text and then for a saved one.
        feedback.getChildAt(1).performClick();
        waitFor(() -> "Please write a message before sending it.".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) feedback.getChildAt(0)).setText("More benches, please");
        feedback.getChildAt(1).performClick();
        waitFor(() -> "Thank you for your feedback.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("http://localhost:18765/files/tour.html", tap(section(8), 0));
        shadowOf(rows(section(9))).performItemClick(1);
        assertTrue(shown() instanceof GalleryItemFragment);
        // Child 1 of the gallery item's content view is the photo's caption.
        assertEquals("Green buoy", ((TextView) ((ViewGroup) content()).getChildAt(1)).getText());
        assertEquals("http://localhost:18765/files/red.png", tap(section(10), 1));
    }

    @Test
    public void tabletsShowPagesAndTheGalleryOption() {
        RuntimeEnvironment.setQualifiers("xlarge");
        main = openMain(HARBOUR);
        GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE Gallery SET galleryOption = 1");

        // On a tablet the news section is a pager itself, not a list, and with galleryOption 1 the
        // photos section opens straight to one item.
        assertTrue(section(5) instanceof ViewPager);
        section(9);
        assertTrue(shown() instanceof GalleryItemFragment);
    }

    @Test
    public void carouselHomeOpensTheTappedSection() {
        main = openMain(CAMPUS);
        assertTrue(shown() instanceof SlidingHomeFragment);

        ((ViewPager) content()).getChildAt(0).performClick();
        // The first carousel page opens its section as a list, just as choosing section 3 from the
        // menu does.
        assertTrue(shown() instanceof ItemsListFragment);
        MainActivity.displayView(3);
        assertTrue(shown() instanceof ItemsListFragment);
    }

    /** The translation of the article image after the page scrolls by 100 pixels. */
    private float articleImageShiftAfterScroll(String guid) {
        main = openMain(guid);
        // new String(new char[400]) holds 400 NUL characters, and each is replaced by a paragraph,
        // so every article is tall enough to scroll by 100 pixels.
        GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE Item SET text = ?", new Object[] { new String(new char[400]).replace("\0", "<p>Line</p>") });
        // News sits at position 5 in HARBOUR's menu and at position 1 in CAMPUS's.
        shadowOf(rows(section(guid.equals(HARBOUR) ? 5 : 1))).performItemClick(0);
        ScrollView page = (ScrollView) ((ViewPager) content()).getChildAt(0);
        page.scrollTo(0, 100);
        return ((ViewGroup) page.getChildAt(0)).getChildAt(0).getTranslationY();
    }

    @Test
    public void parallaxArticleImageMovesAtHalfSpeed() {
        // A 100 pixel scroll moves the image 50 pixels, half as far, in HARBOUR and not at all in
        // CAMPUS.
        assertEquals(50f, articleImageShiftAfterScroll(HARBOUR), 0.01);
        assertEquals(0f, articleImageShiftAfterScroll(CAMPUS), 0.01);
    }

    @Test
    public void trackerSendsAHitForEachSectionAndMedia() {
        main = openMain(HARBOUR);
        tap(section(8), 0);
        shadowOf(rows(section(9))).performItemClick(0);

        ArrayList<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv3")) {
            // The stub Tracker logs its id, a space and the parameter map, for example UA-1000-1
            // {&t=appview, &cd=Home}. The regex keeps the &cd value up to a comma or a brace,
            // since HashMap order may put it last, and the result is UA-1000-1=true Home. A line
            // without &cd stays whole and fails the comparison.
            hits.add(item.msg.replaceAll(".*&cd=([^,}]*).*", "UA-1000-1=" + item.msg.startsWith("UA-1000-1 ") + " $1"));
        }
        // Media hits name their section, then three dots, then the item's title.
        assertEquals(Arrays.asList("UA-1000-1=true Home", "UA-1000-1=true Videos", "UA-1000-1=true Videos ... Harbour tour",
                "UA-1000-1=true Photos", "UA-1000-1=true Photos ... Red sail"), hits);
    }

    @Test
    public void backAndHomeButtons() {
        main = openMain(HARBOUR);
        // An item with the id android.R.id.home stands for a tap on the action bar's home icon.
        ActionMenuItem home = new ActionMenuItem(main, 0, android.R.id.home, 0, 0, "home");

        main.onOptionsItemSelected(home);
        // The drawer state is read only after settle lets the slide finish.
        settle();
        assertTrue(main.isNavTrayOpen());
        main.onOptionsItemSelected(home);
        settle();
        assertFalse(main.isNavTrayOpen());

        shadowOf(rows(section(5))).performItemClick(0);
        assertTrue(shown() instanceof ItemsPageFragment);
        // Inside an article, home returns to the section's list rather than opening the drawer.
        main.onOptionsItemSelected(home);
        assertTrue(shown() instanceof ItemsListFragment);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first back goes to the home section, position 0. The second back, from there,
        // finishes the activity.
        assertEquals(0, GlobalValues.currentMenuPosition);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void appLibraryReturnsAndLogoutClearsEverything() throws Exception {
        main = openMain(HARBOUR);
        main.findViewById(R.id.appLibraryLinear).performClick();
        assertTrue(main.isFinishing());

        main = openMain(CAMPUS);
        // A file in the app's media cache folder that logout must delete.
        File cached = new File(main.getCacheDir(), "media/" + CAMPUS + "/image");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        View logout = main.findViewById(R.id.singleAppLogoutLinear);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();

        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getAll().isEmpty());
        assertFalse(cached.exists());
        // Logout must also leave sections at 0 for both apps.
        assertEquals(0, sections(HARBOUR) + sections(CAMPUS));
    }

    @Test
    public void broadcastsShowADialogLogOutAndClose() {
        main = openMain(HARBOUR);
        main.sendBroadcast(new Intent("dialogReceived").putExtra("dialogMessage", "Maintenance tonight"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maintenance tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Pausing and resuming first checks that the receiver still hears broadcasts afterwards.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        main.sendBroadcast(new Intent("CloseMainActivity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        main.sendBroadcast(new Intent("noValidToken"));
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        // noValidToken must both drop the token and open LoginActivity.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("token"));
    }

    @Test
    public void menuThatFailsToLoadLeavesAnEmptyScreenOrTheLogin() {
        openMain(HARBOUR);
        // With the menu table gone, a new MainActivity stays open on an empty screen. With no
        // appGuid as well, it sends the user to login.
        GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("DROP TABLE SectionContainer");
        assertFalse(launch(MainActivity.class, null).isFinishing());
        GlobalValues.appGuid = null;
        assertEquals(LoginActivity.class.getName(), next(launch(MainActivity.class, null)).getComponent().getClassName());
    }

    @Test
    public void bothTitleCallsChangeTheTitleShown() {
        main = openMain(HARBOUR);
        // The static call writes to the TextView set as the custom view, while setActionBarTitle
        // changes the action bar's own title.
        MainActivity.changeActionBarTitle("Harbour today");
        assertEquals("Harbour today", ((TextView) main.getSupportActionBar().getCustomView()).getText());
        main.setActionBarTitle("Visitors");
        assertEquals("Visitors", main.getSupportActionBar().getTitle());
    }
}
