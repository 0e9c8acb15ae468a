/*
 * Lists the news items by title; a tap logs the section title and the item title, then pushes
 * ItemsPageFragment opened at the tapped position.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.view.View;

import com.raldevia.codebase.MainActivity;

/** The news items as a list (phones); a tap opens the item's page. */
public class ItemsListFragment extends SectionFragment {

    @Override
    protected View createView(Context context) {
        return list(items);
    }

    @Override
    protected void onTap(int position) {
        MainActivity.sendAnalytics(getArguments().getString("title"), items.get(position).title);
        push(new ItemsPageFragment(), position);
    }
}
