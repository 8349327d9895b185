// Stand-in for the Mapbox Maps SDK's LineLayer.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    private String sourceLayer;

    /**
     * Only stored; Mapbox draws just this vector layer.
     */
    public void setSourceLayer(String sourceLayer) {
        this.sourceLayer = sourceLayer;
    }

    public LineLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }
}
