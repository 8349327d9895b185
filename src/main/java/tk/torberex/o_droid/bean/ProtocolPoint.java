/*
 * One checkpoint passage: where it happened, when, and which checkpoint. All three fields are
 * public and mutable.
 */
package tk.torberex.o_droid.bean;

import android.location.Location;

public class ProtocolPoint {

    public Location location;
    public long time;
    public int number;

    public ProtocolPoint(Location location, long time, int number) {
        this.location = location;
        this.time = time;
        this.number = number;
    }

}
