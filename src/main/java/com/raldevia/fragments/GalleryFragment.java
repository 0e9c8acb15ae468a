/*
 * Shows the section's item images in a three-column grid, in item order, so a tap position indexes
 * items. A tap logs the item's title for analytics and pushes GalleryItemFragment at that
 * position.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.view.View;

import com.raldevia.databasemodel.Item;

import java.util.ArrayList;

/** A grid of the items' images; a tap opens the image large. */
public class GalleryFragment extends SectionFragment {

    @Override
    protected View createView(Context context) {
        ArrayList<String> imageUrls = new ArrayList<String>();
        for (Item item : items) {
            imageUrls.add(item.imageUrl);
        }
        return grid(imageUrls);
    }

    @Override
    protected void onTap(int position) {
        main().sendAnalyticsForMedia(items.get(position).title);
        push(new GalleryItemFragment(), position);
    }
}
