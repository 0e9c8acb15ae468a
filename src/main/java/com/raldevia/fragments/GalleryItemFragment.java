/*
 * Shows one item large: the position argument picks the item, and the shared MediaLoader loads its
 * image above its title.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.Item;

/** One image of the gallery large, with its title: the tapped one, or the first. */
public class GalleryItemFragment extends SectionFragment {
    public static boolean isImage;

    @Override
    protected View createView(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // An empty section shows an empty column. Otherwise the position must lie within items; a
        // Bundle without position reads as 0, the first item.
        if (!items.isEmpty()) {
            Item item = items.get(getArguments().getInt("position"));
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            GlobalValues.getMediaLoader().displayImage(item.imageUrl, image);
            TextView title = new TextView(context);
            title.setText(item.title);
            column.addView(image);
            column.addView(title);
        }
        return column;
    }
}
