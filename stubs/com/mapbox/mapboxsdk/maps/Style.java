// Stand-in for the Mapbox Maps SDK's Style: the images, sources and layers of one loaded style,
// kept in memory in drawing order.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Style {

    private final String url;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, Source> sources = new HashMap<>();
    private final List<Layer> layers = new ArrayList<>();

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    Style(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    /** A layer below one that the style lacks goes on top, as if no position were given. */
    public void addLayerBelow(Layer layer, String below) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(below)) {
                layers.add(i, layer);
                return;
            }
        }
        layers.add(layer);
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }
}
