package tk.torberex.o_droid.util;

import android.graphics.PointF;
import android.location.Location;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import tk.torberex.o_droid.bean.GpxModel;

/**
 * Reads the track points of a GPX file.
 */
public class Gpx {

    private Gpx() {
    }

    /**
     * Distance in metres along the track points and time in ms from the first to the last point
     * time. With points, each point is a PointF of x latitude and y longitude. A file that cannot
     * be read gives zero distance and time.
     */
    public static GpxModel readGpx(File file, boolean withPoints) {
        List<PointF> points = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        double distance = 0;
        double lastLat = 0, lastLon = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Only differences of times count, so the zone of the text may be left out.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            float[] result = new float[1];
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("trkpt")) {
                    double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                    double lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                    if (!points.isEmpty()) {
                        Location.distanceBetween(lastLat, lastLon, lat, lon, result);
                        distance += result[0];
                    }
                    points.add(new PointF((float) lat, (float) lon));
                    lastLat = lat;
                    lastLon = lon;
                } else if (parser.getName().equals("time") && !points.isEmpty()) {
                    times.add(format.parse(parser.nextText().trim()).getTime());
                }
            }
        } catch (IOException | XmlPullParserException | ParseException | RuntimeException e) {
            e.printStackTrace();
            distance = 0;
            times.clear();
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException ignored) {}
        }
        long time = times.size() < 2 ? 0 : times.get(times.size() - 1) - times.get(0);
        GpxModel model = new GpxModel(file, (float) distance, time);
        if (withPoints) model.setPoints(points);
        return model;
    }
}
