// Stand-in for the Mapbox Maps SDK's MapView: a plain view that renders no tiles. It hands its
// MapboxMap to the ready callbacks once created, reports each loaded style as rendered, and turns a
// tap into the LatLng under it, measured from the camera target in Web Mercator metres.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    /** Metres per pixel at zoom 0 on the equator (the Earth's circumference over 256 px). */
    private static final double METERS_PER_PIXEL_AT_ZOOM_0 = 156543.03392;
    private static final double EARTH_RADIUS = 6378137;

    private final MapboxMap map = new MapboxMap(this);
    private final List<OnDidFinishRenderingMapListener> renderingListeners = new ArrayList<>();
    private float downX, downY;

    public interface OnDidFinishRenderingMapListener {
        void onDidFinishRenderingMap(boolean fully);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(232, 240, 224));
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void addOnDidFinishRenderingMapListener(OnDidFinishRenderingMapListener listener) {
        renderingListeners.add(listener);
    }

    void styleRendered() {
        for (OnDidFinishRenderingMapListener listener : new ArrayList<>(renderingListeners)) {
            listener.onDidFinishRenderingMap(true);
        }
    }

    /**
     * Only a tap (up within 20 px of down) is handled, as a click; unlike the real MapView, drags
     * and pinches never move the camera.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) < 20) {
            map.click(latLngAt(event.getX(), event.getY()));
        }
        return true;
    }

    private LatLng latLngAt(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double metersPerPixel = METERS_PER_PIXEL_AT_ZOOM_0 / Math.pow(2, camera.zoom);
        double north = (getHeight() / 2f - y) * metersPerPixel * Math.cos(Math.toRadians(camera.target.getLatitude()));
        double east = (x - getWidth() / 2f) * metersPerPixel * Math.cos(Math.toRadians(camera.target.getLatitude()));
        double latitude = camera.target.getLatitude() + Math.toDegrees(north / EARTH_RADIUS);
        double longitude = camera.target.getLongitude()
                + Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(camera.target.getLatitude()))));
        return new LatLng(latitude, longitude);
    }

    /**
     * Lifecycle calls are empty here, unlike the real MapView, which uses them to run and free its
     * renderer.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
