/*
 * Shows the items in a ViewPager opened at the position argument. The pager calls page for each
 * position it builds, and page stacks the image, the title and the HTML text in a ScrollView.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.Item;

/**
 * The news items as pages, each its image, title and text. With parallax the image moves at half
 * the speed of the scrolling text.
 */
public class ItemsPageFragment extends SectionFragment {

    @Override
    protected View createView(Context context) {
        return pager(items.size(), getArguments().getInt("position"));
    }

    @Override
    protected View page(Context context, int position) {
        Item item = items.get(position);
        final ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        // An item without imageUrl gets no image load, which leaves the ImageView empty.
        if (item.imageUrl != null) {
            GlobalValues.getMediaLoader().displayImage(item.imageUrl, image);
        }
        TextView title = new TextView(context);
        title.setTextSize(22);
        title.setText(item.title);
        TextView text = new TextView(context);
        text.setText(Html.fromHtml(item.text));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(image);
        column.addView(title);
        column.addView(text);

        ScrollView scroll = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (GlobalValues.isParallaxEnabled) {
                    // Moving the image down by half the scroll offset makes it rise at half speed:
                    // after a 200 px scroll the content is 200 up and the image is pushed 100 back
                    // down, a net 100. The flag is read on every scroll, so a change applies
                    // without rebuilding the page.
                    image.setTranslationY(t / 2f);
                }
            }
        };
        scroll.addView(column);
        return scroll;
    }
}
