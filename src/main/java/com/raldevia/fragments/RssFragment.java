package com.raldevia.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.raldevia.utilities.HTTPUtils;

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
    private FrameLayout holder;

    @Override
    protected View createView(Context context) {
        holder = new FrameLayout(context);
        if (!items.isEmpty()) {
            new LoadFeed().execute(items.get(0).url);
        }
        return holder;
    }

    @Override
    protected void onTap(int position) {
        open(links.get(position));
    }

    private class LoadFeed extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                NodeList feedItems = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(HTTPUtils.doHTTPGetRequest(urls[0]))))
                        .getElementsByTagName("item");
                for (int i = 0; i < feedItems.getLength(); i++) {
                    Element feedItem = (Element) feedItems.item(i);
                    titles.add(feedItem.getElementsByTagName("title").item(0).getTextContent());
                    links.add(feedItem.getElementsByTagName("link").item(0).getTextContent());
                }
                return true;
            } catch (Exception e) {
                Log.e("RssFragment", "Failed to load the feed - " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if (loaded && getActivity() != null) {
                holder.addView(list(titles));
            }
        }
    }
}
