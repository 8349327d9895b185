// Stand-in for the Mapbox Maps SDK's VectorSource: a tile source known by its id and URL.
package com.mapbox.mapboxsdk.style.sources;

public class VectorSource extends Source {

    private final String url;

    public VectorSource(String id, String url) {
        super(id);
        this.url = url;
    }
}
