/*
 * Tests of the Util helpers and of Gpx and Coordinates: affixment file names and typed read and
 * write, route encoding and decoding, and per-map route storage with replace and delete. They also
 * cover GPX length and duration, including a truncated file, and coordinate parsing with
 * hemispheres. They run under Robolectric for a Context and Location.distanceBetween.
 */
package tk.torberex.o_droid.util;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tk.torberex.o_droid.TestMaps;
import tk.torberex.o_droid.bean.GpxModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void affixmentFilesAreNamedAfterTheMapAndReadWithTheirTypes() throws Exception {
        // Only the extension of the file name is replaced with .txt: "park.v2.jpg" keeps ".v2",
        // and a name with no extension gets ".txt" even when a directory holds a dot.
        assertEquals("/m/park/park.txt", Util.affixFileName("/m/park/park.jpg"));
        assertEquals("park.v2.txt", Util.affixFileName("park.v2.jpg"));
        assertEquals("/m/a.b/park.txt", Util.affixFileName("/m/a.b/park"));

        File park = TestMaps.park();
        // Values come back with their own types: quality as a string, meters per pixel and
        // latitude as doubles, a1 as a float.
        Bundle read = Util.readAffixmentFile(new File(Util.affixFileName(park.getPath())), TestMaps.context());
        assertEquals("0", read.getString("quality"));
        assertEquals(1.1977284890201114, read.getDouble("meters per pixel"), 0);
        assertEquals(55.7599983215332, read.getDouble("latitude"), 0);
        assertEquals(59998.625f, read.getFloat("a1"), 0);

        // A changed bundle written to a new file reads back with the change.
        read.putString("quality", "85");
        File copy = new File(park.getParentFile(), "copy.txt");
        Util.createAffixmentFile(copy, read);
        assertEquals("85", Util.readAffixmentFile(copy, TestMaps.context()).getString("quality"));
    }

    @Test
    public void routesEncodeTheirPartsAndDecodeThemBack() {
        ArrayList<PointF> points = new ArrayList<>(Arrays.asList(new PointF(0, 0), new PointF(3, 4), new PointF(3, 14.5f)));
        // A name passed already encoded comes back unchanged, and the map name's space is kept on
        // decoding though the encoded route holds no space.
        String route = Util.encodeRoute(points, "Night+%26+day", "my park.jpg", null);
        assertFalse(route.contains(" "));
        assertEquals("Night+%26+day", Util.decodeName(route));
        assertEquals("my park.jpg", Util.decodeMap(route));
        // A null distance decodes to the text "null", not to null.
        assertEquals("null", Util.decodeDistance(route));
        assertEquals(points, Util.decodePoints(route));
        // Segments 5 and 10.5 sum to 15.5 px; the path is not closed back to the start.
        assertEquals(15.5, Util.routeDistanceInPx(points), 1e-6);
        assertEquals("1234.5", Util.decodeDistance(Util.encodeRoute(points, "a", "m.jpg", 1234.5)));
        // A route with no points encodes and decodes to an empty list.
        assertTrue(Util.decodePoints(Util.encodeRoute(new ArrayList<PointF>(), "a", "m.jpg", null)).isEmpty());
    }

    @Test
    public void routesAreStoredPerMapAndReplacedOrDeletedByName() {
        Context context = TestMaps.context();
        ArrayList<PointF> points = new ArrayList<>(Arrays.asList(new PointF(1, 2), new PointF(3, 4)));
        String first = Util.encodeRoute(points, "first", "park.png", null);
        String second = Util.encodeRoute(points, "second", "park.png", null);
        Util.saveEncodedRoute(context, first, "park.png", false);
        Util.saveEncodedRoute(context, second, "park.png", false);
        Util.saveEncodedRoute(context, Util.encodeRoute(points, "other", "lake.png", null), "lake.png", false);

        String measured = Util.encodeRoute(points, "first", "park.png", 50.0);
        // Saving with true replaces the stored route of the same name in place, so "first" keeps
        // position 0; saving with false appends.
        Util.saveEncodedRoute(context, measured, "park.png", true);
        List<String> routes = Util.getEncodedRoutes(context, "park.png");
        assertEquals(Arrays.asList(measured, second), routes);
        // Each call returns a new list.
        assertNotSame(routes, Util.getEncodedRoutes(context, "park.png"));
        assertEquals(1, Util.getEncodedRoutes(context, "lake.png").size());

        // After the replacement, the old encoding of "first" is not stored, so deleting it returns
        // false.
        assertFalse(Util.deleteEncodedRoute(context, first));
        assertTrue(Util.deleteEncodedRoute(context, measured));
        assertEquals(Arrays.asList(second), Util.getEncodedRoutes(context, "park.png"));
    }

    @Test
    public void aGpxTrackGivesItsLengthAndDurationAndABrokenOneNothing() throws Exception {
        File morning = new File("sample/maps/park/morning.gpx");
        // The expected length is built from the same Location.distanceBetween legs: one leg
        // counted twice plus a second leg, checked within 1 m.
        GpxModel track = Gpx.readGpx(morning, true);
        float[] leg = new float[1];
        Location.distanceBetween(55.7590, 37.6020, 55.7590, 37.6100, leg);
        float total = 2 * leg[0];
        Location.distanceBetween(55.7590, 37.6100, 55.7540, 37.6100, leg);
        total += leg[0];
        assertEquals(total, track.getDistance(), 1);
        assertEquals(600, track.getSeconds());
        assertEquals(4, track.getPoints().size());
        // Points hold latitude in x and longitude in y.
        assertEquals(new PointF(55.7540f, 37.6100f), track.getPoints().get(2));

        // The file stops inside an attribute; reading it gives zero distance and zero seconds
        // rather than an exception.
        File broken = File.createTempFile("broken", ".gpx");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("<gpx><trk><trkseg><trkpt lat=\"55.1\" lon=\"37.1\"><time>2026-05-01T07:00:00Z</time></trkpt>"
                    + "<trkpt lat=\"55.2\" lon=");
        }
        assertEquals(0, Gpx.readGpx(broken, false).getDistance(), 0);
        assertEquals(0, Gpx.readGpx(broken, false).getSeconds());
    }

    @Test
    public void coordinatesReadDegreesMinutesAndSecondsWithTheirHemisphere() {
        Coordinates moscow = new Coordinates("55°45'20\"N", "37 37 5 E");
        // 55°45'20" is 55 + 0.75 + 0.00556 ≈ 55.7556; symbols or spaces may separate the parts,
        // and the hemisphere may follow.
        assertEquals(55 + 45 / 60.0 + 20 / 3600.0, moscow.getLatitude(), 1e-9);
        assertEquals(37 + 37 / 60.0 + 5 / 3600.0, moscow.getLongitude(), 1e-9);
        // A hemisphere letter may also come first; S and W make the value negative, and minutes
        // may have decimals.
        Coordinates south = new Coordinates("S 33°52'", "151°12.5'W");
        assertEquals(-(33 + 52 / 60.0), south.getLatitude(), 1e-9);
        assertEquals(-(151 + 12.5 / 60), south.getLongitude(), 1e-9);
        // An empty string, text with no numbers, and a fourth number are each refused with
        // IllegalArgumentException; fail names the input that was accepted.
        for (String bad : new String[]{"", "north", "55°45'20\"1\"N"}) {
            try {
                new Coordinates(bad, "37");
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
