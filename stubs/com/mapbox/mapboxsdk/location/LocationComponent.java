// Stand-in for the Mapbox Maps SDK's LocationComponent: keeps its settings; the stand-in map draws
// no location puck.
package com.mapbox.mapboxsdk.location;

public class LocationComponent {

    private LocationComponentActivationOptions options;
    private boolean enabled;
    private int cameraMode;
    private int renderMode;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.options = options;
    }

    /** As in the real SDK, the component must be activated before it is enabled. */
    public void setLocationComponentEnabled(boolean enabled) {
        if (options == null) throw new IllegalStateException("LocationComponent is not activated");
        this.enabled = enabled;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }
}
