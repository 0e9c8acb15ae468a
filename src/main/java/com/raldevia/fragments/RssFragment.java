/*
 * Fetches the feed at the first item's url through loading(), parses it as XML, and fills titles
 * and links from each item element in the same order, so a list position indexes both.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/** The titles of the feed at the first item's url; a tap opens the feed item's link. */
public class RssFragment extends SectionFragment {
    private final ArrayList<String> titles = new ArrayList<String>();
    private final ArrayList<String> links = new ArrayList<String>();

    @Override
    protected View createView(Context context) {
        // With no items there is no feed url, so nothing is fetched and an empty view is shown.
        return items.isEmpty() ? new FrameLayout(context) : loading(items.get(0).url);
    }

    @Override
    protected void load(String feed) throws Exception {
        NodeList feedItems = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(feed))).getElementsByTagName("item");
        for (int i = 0; i < feedItems.getLength(); i++) {
            Element feedItem = (Element) feedItems.item(i);
            // Each item needs title and link children: a missing one makes item(0) null and the
            // call throw, which ends load; loading() then logs it and adds no view.
            titles.add(feedItem.getElementsByTagName("title").item(0).getTextContent());
            links.add(feedItem.getElementsByTagName("link").item(0).getTextContent());
        }
    }

    @Override
    protected View loaded() {
        return list(titles);
    }

    @Override
    protected void onTap(int position) {
        open(links.get(position));
    }
}
