/*
 * Lists the app's top-level sections by decrypted name. sections is kept from createView, so a tap
 * position maps to that section's tab_id, which MainActivity then navigates to.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.view.View;

import com.raldevia.databasemodel.SectionContainer;

import java.util.ArrayList;

/** The HERO home: the app's top sections as a list; a tap opens that section. */
public class HeroHomeFragmentVersion2 extends SectionFragment {
    private ArrayList<SectionContainer> sections;

    @Override
    protected View createView(Context context) {
        sections = topSections();
        ArrayList<String> names = new ArrayList<String>();
        for (SectionContainer section : sections) {
            names.add(section.getTabText());
        }
        return list(names);
    }

    @Override
    protected void onTap(int position) {
        main().navigateToSectionWithID(sections.get(position).tab_id);
    }
}
