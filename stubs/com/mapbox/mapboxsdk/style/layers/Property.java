// Stand-in for the Mapbox Maps SDK's Property constants.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String LINE_JOIN_ROUND = "round";
    public static final String LINE_CAP_ROUND = "round";

    private Property() {
    }
}
