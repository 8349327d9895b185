// Stand-in for the Mapbox Maps SDK's RasterDemSource: a tile source known by its id and URL.
package com.mapbox.mapboxsdk.style.sources;

public class RasterDemSource extends Source {

    private final String url;

    public RasterDemSource(String id, String url) {
        super(id);
        this.url = url;
    }
}
