/*
 * Lists each place as its title and text on two lines; a tap puts the title in
 * GlobalValues.currentMarkerTitle and then opens the item's url with ACTION_VIEW.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.view.View;

import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.Item;

import java.util.ArrayList;

/** The section's places; a tap marks the place and opens its geo: url. */
public class MapFragment extends SectionFragment {

    @Override
    protected View createView(Context context) {
        ArrayList<String> places = new ArrayList<String>();
        for (Item item : items) {
            places.add(item.title + "\n" + item.text);
        }
        return list(places);
    }

    @Override
    protected void onTap(int position) {
        GlobalValues.currentMarkerTitle = items.get(position).title;
        open(items.get(position).url);
    }
}
