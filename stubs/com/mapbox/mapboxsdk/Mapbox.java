// Stand-in for the Mapbox Maps SDK for Android (its renderer is native code for devices): keeps the
// access token; the stand-in map needs nothing else.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;
    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || !accessToken.equals(instance.accessToken)) {
            instance = new Mapbox(accessToken);
        }
        return instance;
    }
}
