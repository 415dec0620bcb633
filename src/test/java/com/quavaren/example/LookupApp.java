/*
 * Test Application that gives Volley users a lazily built queue with no cache on
 * HttpURLConnection. Its URL rewriter swaps the search-service and TuneGenie prefixes for the
 * "lookups" base URL, and leaves URLs untouched when that property is absent.
 */
package com.quavaren.example;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.quavaren.volley.VolleyProvider;

/** An app whose Volley queue sends the music-search and TuneGenie lookups to base. */
public class LookupApp extends Application implements VolleyProvider {
    /**
     * Public and mutable, and the rewriter reads it on each request, so changing it redirects
     * later lookups.
     */
    public static String base = System.getProperty("lookups");
    private RequestQueue _requestQueue;

    @Override
    public RequestQueue getRequestQueue() {
        if (_requestQueue == null) {
            // NoCache makes every lookup reach the server. Only exact prefix matches are replaced.
            _requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(url -> base == null ? url
                    : url.replace("https://itunes.apple.com", base).replace("http://api.tunegenie.com", base))));
            _requestQueue.start();
        }
        return _requestQueue;
    }
}
