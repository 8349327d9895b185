package tk.torberex.o_droid.bean;

/**
 * One stored fix of the own track: time in epoch milliseconds, coordinates in degrees.
 */
public class TrackPoint {

    private long time;
    private double latitude;
    private double longitude;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
