/*
 * Lists the section's items; on a tap, it reports the item's title as a media view and then opens
 * its url.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.view.View;

/** The section's videos; a tap counts the view and opens the video. */
public class YoutubeFragment extends SectionFragment {

    @Override
    protected View createView(Context context) {
        return list(items);
    }

    @Override
    protected void onTap(int position) {
        // The position indexes the same items list that createView passed to list, so the row and
        // the item match.
        main().sendAnalyticsForMedia(items.get(position).title);
        open(items.get(position).url);
    }
}
