/*
 * Loads only the first item's url into a web view; with no items the view stays blank.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/** The first item's url in a web view. */
public class WebFragment extends SectionFragment {

    @Override
    protected View createView(Context context) {
        WebView web = new WebView(context);
        if (!items.isEmpty()) {
            web.loadUrl(items.get(0).url);
        }
        return web;
    }
}
