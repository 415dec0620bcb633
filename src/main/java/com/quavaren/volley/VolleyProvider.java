package com.quavaren.volley;

import com.android.volley.RequestQueue;

/** Implemented by an Application that shares its own Volley RequestQueue. */
public interface VolleyProvider {
    RequestQueue getRequestQueue();
}
