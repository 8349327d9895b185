// Stand-in for the Mapbox Maps SDK's MapboxMap: keeps the camera and the style in memory and calls
// the listeners that the real map would call. Camera moves end at once, so they are not animated.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {

    private final MapView view;
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final LocationComponent locationComponent = new LocationComponent();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private Style style;

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    MapboxMap(MapView view) {
        this.view = view;
    }

    /** Loads a new, empty style for the URL, as the real map does after fetching it. */
    public void setStyle(String url, final Style.OnStyleLoaded callback) {
        style = new Style(url);
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onStyleLoaded(style);
                view.styleRendered();
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition position) {
        animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(cameraPosition);
        for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) {
            listener.onCameraIdle();
        }
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    void click(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(point)) return;
        }
    }
}
