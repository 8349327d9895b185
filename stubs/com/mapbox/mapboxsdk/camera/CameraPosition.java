// Stand-in for the Mapbox Maps SDK's CameraPosition: where the stand-in map looks and how close.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;

    CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {

        private LatLng target;
        private double zoom = -1;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Parts left unset keep the value of the camera that the update is applied to. */
        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
