/*
 * Builds one scrolling text out of every item of the section: each title becomes an escaped
 * heading, followed by the item's text as markup.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldevia.databasemodel.Item;

/** The items' titles and texts in one scrolling text. */
public class SimpleFragment extends SectionFragment {

    @Override
    protected View createView(Context context) {
        StringBuilder html = new StringBuilder();
        for (Item item : items) {
            // The title is escaped, so "A & B" becomes "A &amp; B" and shows as typed. The text is
            // appended raw, so Html.fromHtml renders its own tags.
            html.append("<h3>").append(TextUtils.htmlEncode(item.title)).append("</h3>").append(item.text);
        }
        TextView text = new TextView(context);
        text.setText(Html.fromHtml(html.toString()));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        return scroll;
    }
}
