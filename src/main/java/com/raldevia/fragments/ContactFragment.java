/*
 * Lists the section's items by title through SectionFragment.list; a tap passes the tapped item's
 * url to an ACTION_VIEW intent.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.view.View;

/** The contact lines; a tap opens the line's tel:, mailto: or http: url. */
public class ContactFragment extends SectionFragment {

    @Override
    protected View createView(Context context) {
        return list(items);
    }

    @Override
    protected void onTap(int position) {
        open(items.get(position).url);
    }
}
