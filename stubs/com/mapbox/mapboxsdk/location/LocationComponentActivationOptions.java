// Stand-in for the Mapbox Maps SDK's LocationComponentActivationOptions: the context and style that
// a location component is activated with.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {

    private LocationComponentActivationOptions() {
    }

    public static Builder builder(Context context, Style style) {
        return new Builder();
    }

    public static class Builder {

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions();
        }
    }
}
