package com.raldevia.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.utilities.HTTPUtils;
import com.sodexo.Sodexo.R;

import java.util.ArrayList;

/** A grid of the public photos of the gallery's Flickr user; a tap opens the photo's page. */
public class FlickrGalleryFragment extends SectionFragment {
    private final ArrayList<String> imageUrls = new ArrayList<String>();
    private final ArrayList<String> links = new ArrayList<String>();
    private FrameLayout holder;

    @Override
    protected View createView(Context context) {
        holder = new FrameLayout(context);
        Cursor c = GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery(
                "SELECT flickrUserName FROM Gallery WHERE SectionContainerID = ?",
                new String[] { String.valueOf(getArguments().getInt("sectionId")) });
        if (c.moveToFirst()) {
            new LoadPhotos().execute(getString(R.string.flickraddress) + "/services/feeds/photos_public.gne?id="
                    + Uri.encode(c.getString(0)) + "&format=json&nojsoncallback=1");
        }
        c.close();
        return holder;
    }

    @Override
    protected void onTap(int position) {
        open(links.get(position));
    }

    private class LoadPhotos extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                JsonObject feed = JsonParser.parseString(HTTPUtils.doHTTPGetRequest(urls[0])).getAsJsonObject();
                for (JsonElement element : feed.getAsJsonArray("items")) {
                    JsonObject photo = element.getAsJsonObject();
                    imageUrls.add(photo.getAsJsonObject("media").get("m").getAsString());
                    links.add(photo.get("link").getAsString());
                }
                return true;
            } catch (Exception e) {
                Log.e("FlickrGalleryFragment", "Failed to load the photos - " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if (loaded && getActivity() != null) {
                holder.addView(grid(imageUrls));
            }
        }
    }
}
