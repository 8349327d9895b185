/*
 * Pairs a track file with its distance and its duration in milliseconds, with a point list that
 * can be attached later. getTime turns the duration into hh:mm:ss text.
 */
package tk.torberex.o_droid.bean;

import android.graphics.PointF;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class GpxModel {
    private File file;
    private List<PointF> mPoints;
    private float distance;
    private long time;

    public GpxModel(File file, float distance, long time) {
        this.file = file;
        this.distance = distance;
        this.time = time;
    }

    public File getFile() {
        return file;
    }

    public float getDistance() {
        return distance;
    }

    public String getTime() {
        // For example, 3725000 ms becomes 3725 s, which splits into 1 h, 2 min and 5 s and gives
        // "01:02:05". Hours are not capped, so 100 hours reads "100:00:00".
        long totalSecs = time / 1000;
        long hours = totalSecs / 3600;
        long minutes = (totalSecs - 3600 * hours) / 60;
        long seconds = totalSecs - 3600 * hours - 60 * minutes;
        // A negative duration is shown as zero instead of as negative fields.
        if (totalSecs < 0) {
            return "00:00:00";
        } else {
            return String.format(Locale.CANADA, "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    public long getSeconds() {
        // Division truncates, so any leftover milliseconds are dropped.
        return time / 1000;
    }

    public void setPoints(List<PointF> points) {
        this.mPoints = points;
    }

    public List<PointF> getPoints() {
        // This returns null until setPoints is called.
        return mPoints;
    }
}
