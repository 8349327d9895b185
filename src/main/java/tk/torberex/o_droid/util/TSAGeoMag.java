package tk.torberex.o_droid.util;

import android.hardware.GeomagneticField;

/**
 * Magnetic declination of the world magnetic model.
 */
public class TSAGeoMag {

    /** Degrees east of true north, at sea level today. */
    public double getDeclination(double latitude, double longitude) {
        return new GeomagneticField((float) latitude, (float) longitude, 0,
                System.currentTimeMillis()).getDeclination();
    }
}
