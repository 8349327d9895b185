// Stand-in for the Mapbox Maps SDK's GeoJsonSource: holds the GeoJSON it was last given.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;

public class GeoJsonSource extends Source {

    private Feature feature;

    public GeoJsonSource(String id, Feature feature) {
        super(id);
        this.feature = feature;
    }

    public void setGeoJson(Geometry geometry) {
        feature = Feature.fromGeometry(geometry);
    }
}
