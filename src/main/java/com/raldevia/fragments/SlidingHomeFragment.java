/*
 * Shows the app's top sections as pager pages, one coloured label per section, and opens a section
 * when its page is tapped. createView loads the sections into a field that page and onTap then
 * index by position, so it must run before either of them.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.raldevia.databasemodel.SectionContainer;

import java.util.ArrayList;

/** The CAROUSEL home: a page for each of the app's top sections; a tap opens that section. */
public class SlidingHomeFragment extends SectionFragment {
    private ArrayList<SectionContainer> sections;

    @Override
    protected View createView(Context context) {
        sections = topSections();
        return pager(sections.size(), 0);
    }

    @Override
    protected View page(Context context, final int position) {
        TextView page = new TextView(context);
        // Position indexes the list from createView; the pager was sized with sections.size(), so
        // it stays in range.
        page.setText(sections.get(position).getTabText());
        page.setTextSize(28);
        page.setTextColor(Color.WHITE);
        page.setBackgroundColor(Color.rgb(0x1e, 0x5a, 0x96));
        page.setGravity(Gravity.CENTER);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the label goes through the same onTap as a tap reported by the pager.
                onTap(position);
            }
        });
        return page;
    }

    @Override
    protected void onTap(int position) {
        // Navigation uses the section's tab_id, not the page position.
        main().navigateToSectionWithID(sections.get(position).tab_id);
    }
}
