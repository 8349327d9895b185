// Stand-in for the Mapbox Maps SDK's CameraUpdate: turns one camera position into the next.
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {

    CameraPosition getCameraPosition(CameraPosition current);
}
