// Stand-in for the Mapbox Maps SDK's HillshadeLayer.
package com.mapbox.mapboxsdk.style.layers;

public class HillshadeLayer extends Layer {

    public HillshadeLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public HillshadeLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }
}
