/*
 * Sends HTTP requests through a new Apache client each time, adding the stored token as a bearer
 * Authorization header and asking for JSON. doHTTPGetRequest builds on execute and turns any
 * answer other than 200 into an IOException.
 */
package com.raldevia.utilities;

import android.preference.PreferenceManager;

import com.raldevia.codebase.GlobalValues;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class HTTPUtils {

    /** GETs the url with the stored bearer token and returns the body; any status but 200 throws. */
    public static String doHTTPGetRequest(String url) throws IOException {
        HttpResponse response = execute(new HttpGet(url));
        // The body is read before the status check, so a failure while reading it also throws
        // IOException.
        String body = EntityUtils.toString(response.getEntity());
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("GET " + url + " answered " + response.getStatusLine());
        }
        return body;
    }

    /** Sends the request with the stored bearer token. */
    public static HttpResponse execute(HttpUriRequest request) throws IOException {
        // The token is read on every call, so a new login takes effect on the next request.
        String token = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext()).getString("token", "");
        request.setHeader("Authorization", "bearer " + token);
        request.setHeader("Accept", "application/json");
        // Each call builds its own client, so calls share no cookies or connections.
        return new DefaultHttpClient().execute(request);
    }
}
