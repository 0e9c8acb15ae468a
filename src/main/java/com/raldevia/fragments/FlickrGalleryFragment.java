/*
 * Reads this section's Flickr user name from the Gallery table, fetches that user's public photo
 * feed through loading(), and shows the photos in a grid. In the background, load fills imageUrls
 * and links in the same order, so a grid position indexes both when tapped.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldevia.codebase.GlobalValues;
import com.sodexo.Sodexo.R;

import java.util.ArrayList;

/** A grid of the public photos of the gallery's Flickr user; a tap opens the photo's page. */
public class FlickrGalleryFragment extends SectionFragment {
    private final ArrayList<String> imageUrls = new ArrayList<String>();
    private final ArrayList<String> links = new ArrayList<String>();

    @Override
    protected View createView(Context context) {
        Cursor c = GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery(
                "SELECT flickrUserName FROM Gallery WHERE SectionContainerID = ?",
                new String[] { String.valueOf(getArguments().getInt("sectionId")) });
        // With no Gallery row the user is empty, and the feed is still requested with an empty id.
        String user = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        // Uri.encode escapes the user name; nojsoncallback=1 asks for bare JSON rather than a
        // callback wrapper, so JsonParser can read the body.
        return loading(getString(R.string.flickraddress) + "/services/feeds/photos_public.gne?id=" + Uri.encode(user)
                + "&format=json&nojsoncallback=1");
    }

    @Override
    protected void load(String body) {
        for (JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("items")) {
            JsonObject photo = element.getAsJsonObject();
            // Takes the image url under media.m for the grid, and the photo's page link for taps.
            imageUrls.add(photo.getAsJsonObject("media").get("m").getAsString());
            links.add(photo.get("link").getAsString());
        }
    }

    @Override
    protected View loaded() {
        return grid(imageUrls);
    }

    @Override
    protected void onTap(int position) {
        open(links.get(position));
    }
}
