// Stand-in for the Mapbox Maps SDK's CameraUpdateFactory: the camera moves that the app asks for.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(CameraPosition current) {
                return new CameraPosition(position.target != null ? position.target : current.target,
                        position.zoom >= 0 ? position.zoom : current.zoom);
            }
        };
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).build());
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    /**
     * The stub clamps zoom between 0 and 22 and keeps zoomBy private, whereas the real Mapbox
     * CameraUpdateFactory makes zoomBy public.
     */
    private static CameraUpdate zoomBy(final double step) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(CameraPosition current) {
                return new CameraPosition(current.target, Math.max(0, Math.min(22, current.zoom + step)));
            }
        };
    }
}
