// Stand-in for the Mapbox Maps SDK's PropertyFactory: builds the named properties that the app sets.
package com.mapbox.mapboxsdk.style.layers;

/**
 * Each value keeps only its name and raw value; unlike Mapbox, no Expression overloads exist here.
 */
public final class PropertyFactory {

    private PropertyFactory() {
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<String> textField(String value) {
        return new PropertyValue<>("text-field", value);
    }

    public static PropertyValue<Integer> hillshadeHighlightColor(int color) {
        return new PropertyValue<>("hillshade-highlight-color", color);
    }

    public static PropertyValue<Integer> hillshadeShadowColor(int color) {
        return new PropertyValue<>("hillshade-shadow-color", color);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<Integer> lineColor(int color) {
        return new PropertyValue<>("line-color", color);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }
}
