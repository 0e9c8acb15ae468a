/*
 * Adapts section rows for a drawer list: the base ArrayAdapter inflates or reuses the one-TextView
 * row and binds the item's toString, then getView replaces that text with the section's decrypted
 * tab text.
 */
package com.raldevia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raldevia.databasemodel.SectionContainer;

import java.util.ArrayList;

/** One drawer row per section, showing its decrypted name. */
public class MenuListAdapter extends ArrayAdapter<SectionContainer> {

    public MenuListAdapter(Context context, ArrayList<SectionContainer> sections) {
        super(context, android.R.layout.simple_list_item_1, sections);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Overwrites the bound text, since SectionContainer has no toString of its own.
        view.setText(getItem(position).getTabText());
        return view;
    }
}
