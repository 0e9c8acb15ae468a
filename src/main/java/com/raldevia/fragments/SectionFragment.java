/*
 * Base for the section screens: onCreateView sets the action bar title, reloads the section's Item
 * rows into items, then calls the subclass's createView, and the arguments must carry title and
 * sectionId. The list, grid and pager helpers route taps through onItemClick to onTap. A remote
 * section returns loading(url), whose background task calls load and then, on the UI thread, adds
 * loaded(). push copies the current arguments, adds a position, and swaps the new fragment into
 * frame_container with a back-stack entry, so the next fragment reads the same section.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.Item;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.utilities.HTTPUtils;
import com.sodexo.Sodexo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What the sections' fragments share: the title from the arguments, the section's Item rows (by
 * sectionId, in position order), and the lists, grids and pages that they show.
 */
public abstract class SectionFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
    /**
     * Filled by onCreateView before createView runs, so subclasses can read it there and in onTap;
     * it is cleared first because a fragment that returns from the back stack runs onCreateView
     * again on the same instance.
     */
    protected final ArrayList<Item> items = new ArrayList<Item>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // main() casts the host activity, so these fragments work only inside MainActivity.
        main().setActionBarTitle(getArguments().getString("title"));
        items.clear();
        // ORDER BY position gives the list, grid and pager positions their meaning: row n of the
        // cursor becomes items.get(n).
        Cursor c = GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery(
                "SELECT * FROM Item WHERE SectionContainerID = ? ORDER BY position",
                new String[] { String.valueOf(getArguments().getInt("sectionId")) });
        while (c.moveToNext()) {
            Item item = new Item();
            item.title = c.getString(c.getColumnIndex("title"));
            item.text = c.getString(c.getColumnIndex("text"));
            item.url = c.getString(c.getColumnIndex("url"));
            item.imageUrl = c.getString(c.getColumnIndex("imageUrl"));
            items.add(item);
        }
        c.close();
        return createView(getActivity());
    }

    protected abstract View createView(Context context);

    /** Called when the row or image at that position is tapped. */
    protected void onTap(int position) {
    }

    /** Reads the body of the url that loading() fetched; runs in the background. */
    protected void load(String body) throws Exception {
    }

    /** The view of what load() read. */
    protected View loaded() {
        return null;
    }

    /** A holder that shows loaded() once the url is fetched and read by load(). */
    protected FrameLayout loading(final String url) {
        // The holder is returned at once and stays empty until loading succeeds; after a failure
        // it stays empty.
        final FrameLayout holder = new FrameLayout(getActivity());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // load runs on the background thread, so it must not touch views; subclasses
                    // fill their own lists there.
                    load(HTTPUtils.doHTTPGetRequest(url));
                    return true;
                } catch (Exception e) {
                    Log.e("SectionFragment", "Failed to load " + url + " - " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // getActivity() is null once the fragment is detached, so a result that arrives
                // after the user leaves the section is dropped instead of being built.
                if (done && getActivity() != null) {
                    holder.addView(loaded());
                }
            }
        }.execute();
        return holder;
    }

    /** The page at that position of a pager. */
    protected View page(Context context, int position) {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onTap(position);
    }

    protected MainActivity main() {
        return (MainActivity) getActivity();
    }

    protected ListView list(List<?> rows) {
        ListView list = new ListView(getActivity());
        // The rows are copied into a new list, so later changes to the source don't reach the
        // adapter; each row shows its toString.
        list.setAdapter(new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<Object>(rows)));
        list.setOnItemClickListener(this);
        return list;
    }

    protected GridView grid(final List<String> imageUrls) {
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return imageUrls.size();
            }

            public Object getItem(int position) {
                return imageUrls.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call makes a new ImageView rather than reusing convertView, and MediaLoader
                // fills it from the url.
                ImageView image = new ImageView(parent.getContext());
                image.setAdjustViewBounds(true);
                GlobalValues.getMediaLoader().displayImage(imageUrls.get(position), image);
                return image;
            }
        });
        grid.setOnItemClickListener(this);
        return grid;
    }

    protected ViewPager pager(final int count, int current) {
        ViewPager pager = new ViewPager(getActivity());
        pager.setAdapter(new PagerAdapter() {
            public int getCount() {
                return count;
            }

            public boolean isViewFromObject(View view, Object object) {
                // Pages are their own keys: instantiateItem returns the view it added, so the
                // check is identity.
                return view == object;
            }

            public Object instantiateItem(ViewGroup container, int position) {
                View view = page(container.getContext(), position);
                container.addView(view);
                return view;
            }

            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Called after setAdapter, so the pager opens at the requested page; ViewPager clamps an
        // out-of-range value to the last page.
        pager.setCurrentItem(current);
        return pager;
    }

    /** The chosen app's top sections in menu order. */
    protected ArrayList<SectionContainer> topSections() {
        ArrayList<SectionContainer> sections = new ArrayList<SectionContainer>();
        Cursor c = GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery(
                "SELECT tab_id, tabText FROM SectionContainer WHERE AppID = ? AND parentId IS NULL ORDER BY tabPosition",
                new String[] { String.valueOf(GlobalValues.appGuid) });
        while (c.moveToNext()) {
            SectionContainer section = new SectionContainer();
            // Only tab_id and tabText are filled; the other fields keep their defaults.
            section.tab_id = c.getInt(0);
            section.tabText = c.getString(1);
            sections.add(section);
        }
        c.close();
        return sections;
    }

    protected void open(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Puts the fragment, at that position of this section, on the back stack. */
    protected void push(SherlockFragment fragment, int position) {
        // Copying the arguments carries title and sectionId to the new fragment, so it loads the
        // same section's items; position is added, or overwritten if it is already there.
        Bundle args = new Bundle(getArguments());
        args.putInt("position", position);
        fragment.setArguments(args);
        // With a back-stack entry, Back returns to this fragment, and onCreateView then rebuilds
        // its view.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
    }
}
