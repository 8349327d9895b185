/*
 * Fits and stores an affine mapping from geographic coordinates to pixel positions on a map image,
 * using three reference points known both on the map and on the image. getAffineCoefficients
 * solves for the coefficients and packs them into a Bundle with a metres-per-pixel estimate, a
 * pixel offset and the reference points. getPointOnMap applies that Bundle to a coordinate.
 * createAffineFile writes the Bundle as key=value lines after a separator, and readAffineFile
 * reads them back by position, so both must keep one order. Each PointF of map coordinates holds
 * latitude in x and longitude in y.
 */
package tk.torberex.o_droid.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.activity.AffixmentActivity;

public class AffineUtils {

    /**
     *
     * @param latlng1 coordinates of first point on map
     * @param xy1 coordinates of first point on image
     * @param latlng2 coordinates of second point on map
     * @param xy2 coordinates of second point on image
     * @param latlng3 coordinates of third point on map
     * @param xy3 coordinates of third point on image
     * @return Bundle with values of translation coefficients
     */
    public static Bundle getAffineCoefficients(PointF latlng1, PointF xy1, PointF latlng2, PointF xy2, PointF latlng3, PointF xy3) {

        // Each row is [1, lng, lat] for one reference point. Multiplying the inverse by the three
        // pixel x values gives a0, a1, a2 with x = a0 + a1*lng + a2*lat, and the pixel y values
        // give b0, b1, b2 in the same way.
        Matrix m = new Matrix();
        m.setValues(new float[]{1, latlng1.y, latlng1.x, 1, latlng2.y, latlng2.x, 1, latlng3.y, latlng3.x});
        Matrix inv = new Matrix();
        // invert fails when the matrix is singular, for example when two reference points are
        // equal or all three lie on one line in (lng, lat); the method then returns null.
        if (!m.invert(inv)) return null;

        float[] minv = new float[9];
        inv.getValues(minv);

        Bundle bundle = new Bundle();
        // Matrix values are in row-major order, so row i of the inverse is minv[3i] to minv[3i+2],
        // and each coefficient is the dot product of one row with the pixel vector.
        float a0 = minv[0] * xy1.x + minv[1] * xy2.x + minv[2] * xy3.x;
        float a1 = minv[3] * xy1.x + minv[4] * xy2.x + minv[5] * xy3.x;
        float a2 = minv[6] * xy1.x + minv[7] * xy2.x + minv[8] * xy3.x;

        float b0 = minv[0] * xy1.y + minv[1] * xy2.y + minv[2] * xy3.y;
        float b1 = minv[3] * xy1.y + minv[4] * xy2.y + minv[5] * xy3.y;
        float b2 = minv[6] * xy1.y + minv[7] * xy2.y + minv[8] * xy3.y;

        bundle.putFloat("a0", a0);
        bundle.putFloat("a1", a1);
        bundle.putFloat("a2", a2);

        bundle.putFloat("b0", b0);
        bundle.putFloat("b1", b1);
        bundle.putFloat("b2", b2);

        // Only the first reference point is stored as the Bundle's latitude and longitude, so the
        // order of the arguments decides which point that is.
        bundle.putDouble("latitude", latlng1.x);
        bundle.putDouble("longitude", latlng1.y);
        double mpp = getMpp(latlng1, xy1, latlng2, xy2, latlng3, xy3);
        bundle.putDouble("mpp", mpp);

        // Must run after the six coefficients are in the Bundle. offsetX and offsetY are not set
        // yet, so getPointOnMap reads them as 0, and the offset becomes the pixel error left at
        // the first point. If that point computes to 629.7, the cast gives 629 and offsetX is 630
        // - 629 = 1, so the first point then lands on (int)(1 + 629.7) = 630.
        PointF offset = getOffset(latlng1, xy1, bundle);

        bundle.putFloat("offsetX", offset.x);
        bundle.putFloat("offsetY", offset.y);
        bundle = addPoints(bundle, latlng1, xy1, latlng2, xy2, latlng3, xy3);
        return bundle;
    }

    /**
     * Stores the six reference points so that changeLastPoint and getAffixmentCoordinates can use
     * them later; both check for them through the "lat2" key. The same Bundle is returned.
     */
    private static Bundle addPoints(Bundle bundle, PointF latlng1, PointF xy1, PointF latlng2, PointF xy2, PointF latlng3, PointF xy3) {
        bundle.putFloat("lat1", latlng1.x);
        bundle.putFloat("lng1", latlng1.y);

        bundle.putFloat("x1", xy1.x);
        bundle.putFloat("y1", xy1.y);

        bundle.putFloat("lat2", latlng2.x);
        bundle.putFloat("lng2", latlng2.y);

        bundle.putFloat("x2", xy2.x);
        bundle.putFloat("y2", xy2.y);

        bundle.putFloat("lat3", latlng3.x);
        bundle.putFloat("lng3", latlng3.y);

        bundle.putFloat("x3", xy3.x);
        bundle.putFloat("y3", xy3.y);

        return bundle;
    }

    /**
     *
     * @param bundle Bundle with values of translation coefficients
     * @param latLng coordinates on map
     * @return coordinates on image
     */
    public static Point getPointOnMap(Bundle bundle, LatLng latLng) {
        float a0 = bundle.getFloat("a0");
        float a1 = bundle.getFloat("a1");
        float a2 = bundle.getFloat("a2");

        float b0 = bundle.getFloat("b0");
        float b1 = bundle.getFloat("b1");
        float b2 = bundle.getFloat("b2");

        float offsetX = bundle.getFloat("offsetX");
        float offsetY = bundle.getFloat("offsetY");

        // The int cast truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
        return new Point((int)(offsetX + a0 + a1 * latLng.longitude + a2 * latLng.latitude), (int)(offsetY + b0 + b1 * latLng.longitude + b2 * latLng.latitude));
    }

    public static File createAffineFile(File mapFile, Bundle bundle) {
        String affineFileName = Util.affixFileName(mapFile.getName());
        File folder = mapFile.getParentFile();

        // The line of asterisks is the separator that readAffineFile searches for with "***";
        // everything above it is skipped on reading.
        String content = "AUTO-GENERATED FILE. Please don't modify this.\n" +
                "This file was generated by O-Droid app.\n" +
                "Don't modify it by hands. Use O-Droid.\n" +
                "*********************\n";
        // This key order is the order readAffineFile reads in, because it takes values by line
        // position and ignores the keys; adding or moving a line means changing both methods.
        content = content +
                "a0=" +  bundle.getFloat("a0") + "\n" +
                "a1=" +  bundle.getFloat("a1") + "\n" +
                "a2=" +  bundle.getFloat("a2") + "\n" +

                "b0=" +  bundle.getFloat("b0") + "\n" +
                "b1=" +  bundle.getFloat("b1") + "\n" +
                "b2=" +  bundle.getFloat("b2") + "\n" +

                "latitude=" +  bundle.getDouble("latitude") + "\n" +
                "longitude=" +  bundle.getDouble("longitude") + "\n" +
                "mpp=" +  bundle.getDouble("mpp") + "\n" +

                "offsetX=" + bundle.getFloat("offsetX") + "\n" +
                "offsetY=" + bundle.getFloat("offsetY") + "\n";

        content += "lat1=" + bundle.getFloat("lat1") + "\n" +
                "lng1=" + bundle.getFloat("lng1") + "\n" +

                "x1=" + bundle.getFloat("x1") + "\n" +
                "y1=" + bundle.getFloat("y1") + "\n" +

                "lat2=" + bundle.getFloat("lat2") + "\n" +
                "lng2=" + bundle.getFloat("lng2") + "\n" +

                "x2=" + bundle.getFloat("x2") + "\n" +
                "y2=" + bundle.getFloat("y2") + "\n" +

                "lat3=" + bundle.getFloat("lat3") + "\n" +
                "lng3=" + bundle.getFloat("lng3") + "\n" +

                "x3=" + bundle.getFloat("x3") + "\n" +
                "y3=" + bundle.getFloat("y3") + "\n";

        Uri folderUri = Uri.fromFile(folder);

        // The file is written in the map image's folder under the name that Util.affixFileName
        // derives from the map's file name.
        return Util.createTextFile(folderUri, affineFileName, content);
    }

    public static Bundle readAffineFile(File file, Context context, String mapPath) {
        // For an AffixmentActivity a missing file shows no toast; FileReader then throws
        // FileNotFoundException, an IOException, and the catch returns null.
        if (!file.exists() && !(context instanceof AffixmentActivity)) {
            Toast.makeText(context, R.string.no_file, Toast.LENGTH_SHORT).show();
            return null;
        }

        Bundle bundle = new Bundle();
        String line = "";

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // Skips the header until the separator, or until end of file, where readLine returns
            // null and the loop ends.
            while (line != null && !line.contains("***")) {
                line = br.readLine();
            }

            line = br.readLine();
            // A file without the separator, or with nothing after it, is no affixment.
            if (line == null) return null;
            // A first data line without "a0" is handed whole to Util.readAffixmentFile as another
            // format.
            if (!line.contains("a0")) {
                return Util.readAffixmentFile(file, context);
            }
            // Each value is the text after the last '=', so "a0=1.5" gives 1.5; a line that is not
            // a number throws NumberFormatException out of this method.
            bundle.putFloat("a0", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

            line = br.readLine();
            bundle.putFloat("a1", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

            line = br.readLine();
            bundle.putFloat("a2", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

            line = br.readLine();
            bundle.putFloat("b0", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

            line = br.readLine();
            bundle.putFloat("b1", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

            line = br.readLine();
            bundle.putFloat("b2", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

            line = br.readLine();
            bundle.putDouble("latitude", Double.valueOf(line.substring(line.lastIndexOf("=") + 1)));

            line = br.readLine();
            bundle.putDouble("longitude", Double.valueOf(line.substring(line.lastIndexOf("=") + 1)));

            line = br.readLine();
            bundle.putDouble("meters per pixel", Double.valueOf(line.substring(line.lastIndexOf("=") + 1)));

            line = br.readLine();
            bundle.putFloat("offsetX", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

            line = br.readLine();
            bundle.putFloat("offsetY", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));


            line = br.readLine();
            // The point block is optional. Without it the Bundle has no "lat2", so
            // getAffixmentCoordinates returns an empty list and changeLastPoint returns the Bundle
            // unchanged.
            if (line != null && line.contains("lat1")) {
                bundle.putFloat("lat1", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("lng1", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("x1", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("y1", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("lat2", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("lng2", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("x2", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("y2", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("lat3", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("lng3", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("x3", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));

                line = br.readLine();
                bundle.putFloat("y3", Float.valueOf(line.substring(line.lastIndexOf("=") + 1)));
            }

            // The image size is read from the file at mapPath, with the Rect's right taken as the
            // width and its bottom as the height.
            Rect size = Util.getMapSize(new File(mapPath));
            bundle.putInt("width", size.right);
            bundle.putInt("height", size.bottom);

            return bundle;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Define mpp from affixment points
     * @param p1 coordinates of first point on the map
     * @param xy1 coordinates of first point on the image
     * @param p2 coordinates of second point on the map
     * @param xy2 coordinates of second point on the image
     * @param p3 coordinates of third point on the map
     * @param xy3 coordinates of third point on the image
     * @return value of mpp
     */
    private static double getMpp(PointF p1, PointF xy1, PointF p2, PointF xy2, PointF p3, PointF xy3) {
        // Averages the scale over the three sides of the triangle, so side ratios of 2.0, 2.2 and
        // 2.1 metres per pixel give 2.1.
        double mpp1 = getMpp(p1, xy1, p2, xy2);
        double mpp2 = getMpp(p2, xy2, p3, xy3);
        double mpp3 = getMpp(p3, xy3, p1, xy1);

        return (mpp1 + mpp2 + mpp3) / 3;
    }

    /**
     * Define mpp from two affixment points
     * @param p1 coordinates of first point on the map
     * @param xy1 coordinates of first point on the image
     * @param p2 coordinates of second point on the map
     * @param xy2 coordinates of second point on the image
     * @return value of mpp
     */
    private static double getMpp(PointF p1, PointF xy1, PointF p2, PointF xy2) {
        // The pixel distance is found by Pythagoras; if the two image points coincide it is 0, and
        // the division below gives Infinity or NaN.
        double distanceOnImage = Math.hypot((xy1.x - xy2.x), (xy1.y - xy2.y));
        LatLng first = new LatLng(p1.x, p1.y);
        LatLng second = new LatLng(p2.x, p2.y);
        // computeDistanceBetween returns the great-circle distance in metres between latitude x
        // and longitude y of each point.
        double distanceOnMap = SphericalUtil.computeDistanceBetween(first, second); //meters
        return distanceOnMap / distanceOnImage;
    }

    private static PointF getOffset(PointF p, PointF xy, Bundle bundle) {
        Point result = getPointOnMap(bundle, new LatLng(p.x, p.y));
        return new PointF(xy.x - result.x, xy.y - result.y);
    }


    /**
     * Returns the pixel positions of the three reference points in their stored order, for drawing
     * them on the image.
     */
    public static List<PointF> getAffixmentCoordinates(Bundle bundle){
        List<PointF> result = new ArrayList<>();
        if (!bundle.containsKey("lat2")) return result;

        PointF p1 = new PointF(bundle.getFloat("x1"), bundle.getFloat("y1"));
        PointF p2 = new PointF(bundle.getFloat("x2"), bundle.getFloat("y2"));
        PointF p3 = new PointF(bundle.getFloat("x3"), bundle.getFloat("y3"));

        result.add(p1);
        result.add(p2);
        result.add(p3);
        return result;
    }

    public static void test() {
        PointF p1 = new PointF(45.00234f, 34.4085f);
        PointF p2 = new PointF(44.995213f, 34.41843f);
        PointF p3 = new PointF(45.000862f, 34.404602f);

        // Fits coefficients for three sample points and prints where each one maps; each result
        // should lie near the pixel given for it.
        Bundle bundle = getAffineCoefficients(p1, new PointF(630, 242), p2, new PointF(1074, 744), p3, new PointF(444, 333));

        Point xy1 = getPointOnMap(bundle, new LatLng(p1.x, p1.y));
        Point xy2 = getPointOnMap(bundle, new LatLng(p2.x, p2.y));
        Point xy3 = getPointOnMap(bundle, new LatLng(p3.x, p3.y));
        
        System.out.println(xy1.toString() + " " + xy2.toString() + " " + xy3.toString());
    }

    /**
     *
     * @param bundle bundle with coefficients
     * @param point new affixment point
     * @param xy new affixment pixel coordinates
     * @return Bundle with coefficients on new affixment points
     */
    public static Bundle changeLastPoint(Bundle bundle, PointF point, PointF xy) {
        // Without stored reference points there is nothing to refit, so the Bundle is returned as
        // it is.
        if (!bundle.containsKey("lat2")) return bundle;
        PointF p1 = new PointF(bundle.getFloat("lat1"), bundle.getFloat("lng1"));
        PointF p2 = new PointF(bundle.getFloat("lat2"), bundle.getFloat("lng2"));
        PointF p3 = new PointF(bundle.getFloat("lat3"), bundle.getFloat("lng3"));

        PointF xy1 = new PointF(bundle.getFloat("x1"), bundle.getFloat("y1"));
        PointF xy2 = new PointF(bundle.getFloat("x2"), bundle.getFloat("y2"));
        PointF xy3 = new PointF(bundle.getFloat("x3"), bundle.getFloat("y3"));

        // A point exactly equal, as floats, to a stored one keeps the other two points and gets
        // the new pixel; any other point drops the third. Each triple puts a different point
        // first, and that point supplies the stored latitude, longitude and offset.
        if (point.x == p1.x && point.y == p1.y) {
            return AffineUtils.getAffineCoefficients(p2, xy2, p3, xy3, point, xy);
        }
        else if (point.x == p2.x && point.y == p2.y)  {
            return AffineUtils.getAffineCoefficients(p1, xy1, p3, xy3, point, xy);
        }
        else if (point.x == p3.x && point.y == p3.y)  {
            return AffineUtils.getAffineCoefficients(p2, xy2, p1, xy1, point, xy);
        }

        return AffineUtils.getAffineCoefficients(p1, xy1, p2, xy2, point, xy);
    }
}
