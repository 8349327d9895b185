package tk.torberex.o_droid.util;

import java.util.Locale;

/**
 * Reads a latitude and a longitude written in degrees, minutes and seconds, such as 55°45'20"N or
 * "37 37 5 E". South and west are negative.
 */
public class Coordinates {

    private final double latitude;
    private final double longitude;

    /** @throws IllegalArgumentException for text that is not one to three numbers with a hemisphere */
    public Coordinates(String latitude, String longitude) {
        this.latitude = parse(latitude);
        this.longitude = parse(longitude);
    }

    private static double parse(String text) {
        String value = text.trim().toUpperCase(Locale.ROOT);
        int sign = value.matches("^[SW].*|.*[SW]$") ? -1 : 1;
        value = value.replaceAll("^[NSEW]|[NSEW]$", "").trim();
        if (value.startsWith("-")) {
            sign = -sign;
            value = value.substring(1);
        }
        String[] parts = value.split("[°'\"′″\\s]+");
        if (parts.length > 3) throw new IllegalArgumentException("Not a coordinate: " + text);
        double degrees = 0;
        double unit = 1;
        for (String part : parts) {
            degrees += Double.parseDouble(part) / unit;
            unit *= 60;
        }
        return sign * degrees;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
