/*
 * Robolectric tests for the map display screen. They cover route choice and the track list,
 * re-centring on the own position after a drag, refusing a two-point route, held zoom and rotate
 * buttons, one- and two-finger gestures, and recording the own track. The helpers stand in for the
 * user: open, chooseRoute and addTrack replay the results of the list screens, while touch,
 * twoFingers and fingers build touch events. Results are read through mImage.getPointOnMap, which
 * maps a screen point to a map pixel. CompetitionActivityTest reuses open and chooseRoute, so they
 * are package-visible.
 */
package tk.torberex.o_droid.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.TestMaps;
import tk.torberex.o_droid.bean.TrackPoint;
import tk.torberex.o_droid.util.DbHelper;
import tk.torberex.o_droid.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapDisplayActivityTest {

    static MapDisplayActivity open(File map) {
        return Robolectric.buildActivity(MapDisplayActivity.class,
                new Intent().putExtra("mapPath", map.getAbsolutePath())).setup().get();
    }

    /** Adds the track through the track list that the tracks button opens. */
    private static void addTrack(MapDisplayActivity activity, String track) {
        // The tracks button must start TrackListActivity for a result; the test then hands back a
        // "track" extra holding the path.
        activity.findViewById(R.id.tracksButton).performClick();
        ShadowActivity.IntentForResult tracks = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrackListActivity.class.getName(), tracks.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(tracks.intent, Activity.RESULT_OK, new Intent().putExtra("track", track));
    }

    /** Picks the route in the route list that the routes button opens. */
    static void chooseRoute(MapDisplayActivity activity, PointF... points) {
        // The route list must be opened with affix set to true; the reply is a route encoded as
        // "Loop" on park.png with a null last argument.
        activity.findViewById(R.id.routesButton).performClick();
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RouteListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertTrue(list.intent.getBooleanExtra("affix", false));
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("route",
                Util.encodeRoute(new ArrayList<>(Arrays.asList(points)), "Loop", "park.png", null)));
    }

    private static void touch(View view, int action, float x, float y) {
        // Single-pointer event whose down time equals its event time, with no meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static double distance(PointF a, PointF b) {
        // Euclidean distance, used to compare map-pixel spans before and after a gesture.
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    @Test
    public void aChosenRouteAndAddedTracksAreDrawnAndTheMapCentresAgain() throws Exception {
        File park = TestMaps.park();
        TestMaps.grantLocation();
        MapDisplayActivity activity = open(park);
        // Choosing a route turns on route mode, keeps the points in order and shows the start
        // button.
        chooseRoute(activity, new PointF(100, 100), new PointF(500, 300), new PointF(900, 700));
        assertTrue(activity.mImage.routeMode);
        assertEquals(new PointF(500, 300), activity.mImage.mRoutePoints.get(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startBtn).getVisibility());

        // The same track is added twice but must yield a single row.
        String track = new File(park.getParentFile(), "morning.gpx").getAbsolutePath();
        for (int i = 0; i < 2; i++) {
            addTrack(activity, track);
        }
        RecyclerView list = activity.findViewById(R.id.tracksRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trackListButton).getVisibility());
        // A second click on the same close button leaves the count at zero and hides the track
        // list button.
        View close = TestMaps.row(list, 0).findViewById(R.id.closeButton);
        close.performClick();
        close.performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.trackListButton).getVisibility());
        // A GPX file without points still gets a row.
        File empty = new File(park.getParentFile(), "empty.gpx");
        Files.write(empty.toPath(), "<gpx></gpx>".getBytes(StandardCharsets.UTF_8));
        addTrack(activity, empty.getAbsolutePath());
        assertEquals(1, list.getAdapter().getItemCount());

        // A drag of (60, 40) screen pixels must move the view centre more than 20 map pixels off
        // the position. After six seconds of looper time the map must be centred on it again,
        // within 2 px.
        TestMaps.fix(55.755, 37.61);
        touch(activity.mImage, MotionEvent.ACTION_DOWN, 100, 100);
        touch(activity.mImage, MotionEvent.ACTION_MOVE, 160, 140);
        touch(activity.mImage, MotionEvent.ACTION_UP, 160, 140);
        PointF centre = new PointF(activity.mImage.getWidth() / 2f, activity.mImage.getHeight() / 2f);
        PointF position = new PointF(activity.mImage.currentPosition);
        assertTrue(distance(activity.mImage.getPointOnMap(centre), position) > 20);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(0, distance(activity.mImage.getPointOnMap(centre), position), 2);
    }

    @Test
    public void aRouteOfTwoPointsCannotStart() throws Exception {
        TestMaps.grantLocation();
        MapDisplayActivity activity = open(TestMaps.park());
        chooseRoute(activity, new PointF(100, 100), new PointF(500, 300));
        activity.findViewById(R.id.startBtn).performClick();
        // A two-point route shows the short-route toast and reopens the route list, and starts
        // nothing after it.
        assertEquals(activity.getString(R.string.joke_short_route), ShadowToast.getTextOfLatestToast());
        assertEquals(RouteListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void heldControlsZoomAndRotateUntilReleased() throws Exception {
        MapDisplayActivity activity = open(TestMaps.park());
        PointF left = new PointF(100, 200);
        PointF right = new PointF(200, 200);
        double before = distance(activity.mImage.getPointOnMap(left), activity.mImage.getPointOnMap(right));

        View zoomIn = activity.findViewById(R.id.zoomInButton);
        // Holding zoom in for 250 ms must give exactly three steps of factor 1.1, and the second
        // of idling after release adds none. Example: a span of 100 map pixels becomes 100 / 1.331
        // ≈ 75.13.
        touch(zoomIn, MotionEvent.ACTION_DOWN, 1, 1);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        touch(zoomIn, MotionEvent.ACTION_UP, 1, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        double zoomed = distance(activity.mImage.getPointOnMap(left), activity.mImage.getPointOnMap(right));
        assertEquals(before / Math.pow(1.1, 3), zoomed, 0.01);

        View rotate = activity.findViewById(R.id.rotateRightButton);
        // A single tap rotates by one step, so a segment that is horizontal on screen reads −5° in
        // map coordinates.
        touch(rotate, MotionEvent.ACTION_DOWN, 1, 1);
        touch(rotate, MotionEvent.ACTION_UP, 1, 1);
        PointF a = activity.mImage.getPointOnMap(left);
        PointF b = activity.mImage.getPointOnMap(right);
        assertEquals(-5, Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x)), 0.01);

        // A further tap brings it to −10°, and the 150 ms hold adds two more steps, reaching −20°.
        touch(rotate, MotionEvent.ACTION_DOWN, 1, 1);
        touch(rotate, MotionEvent.ACTION_UP, 1, 1);
        touch(rotate, MotionEvent.ACTION_DOWN, 1, 1);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        touch(rotate, MotionEvent.ACTION_UP, 1, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        a = activity.mImage.getPointOnMap(left);
        b = activity.mImage.getPointOnMap(right);
        assertEquals(-20, Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x)), 0.01);
    }

    private static MotionEvent twoFingers(long down, int action, float x0, float y0, float x1, float y1) {
        // Two-finger event with pointer ids 0 and 1.
        return fingers(down, action, 0, 1, x0, y0, x1, y1);
    }

    /** Two fingers of the given pointer ids, in this order. */
    private static MotionEvent fingers(long down, int action, int id0, int id1, float x0, float y0, float x1, float y1) {
        // Index i of each array is one finger: id0 and (x0, y0) at index 0, id1 and (x1, y1) at
        // index 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] xy = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i == 0 ? id0 : id1;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
        }
        // Precision is 1, and meta state, buttons, device, edge flags, source and flags are all 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void fingersPanPinchAndTurnTheMap() throws Exception {
        MapDisplayActivity activity = open(TestMaps.park());
        View map = activity.mImage;
        PointF centre = new PointF(160, 200);
        PointF under = activity.mImage.getPointOnMap(centre);
        // A 60 px drag to the right, in two moves; the map point under (160, 200) must now be
        // under (220, 200), within 1 px in x.
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        touch(map, MotionEvent.ACTION_MOVE, 130, 100);
        touch(map, MotionEvent.ACTION_MOVE, 160, 100);
        touch(map, MotionEvent.ACTION_UP, 160, 100);
        PointF panned = activity.mImage.getPointOnMap(new PointF(centre.x + 60, centre.y));
        assertEquals(under.x, panned.x, 1);

        double span = distance(activity.mImage.getPointOnMap(new PointF(100, 200)),
                activity.mImage.getPointOnMap(new PointF(200, 200)));
        long down = SystemClock.uptimeMillis();
        // OR-ing 1 << 8 puts pointer index 1 into the action, so the second finger goes down.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, 200, 0));
        map.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 60, 200, 260, 200));
        // The fingers spread from 200 to 320 px apart, a factor of 1.6, and the map span between
        // two fixed screen points must drop below 0.8 of its value.
        for (int step = 1; step <= 6; step++) {
            map.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 60 - 10 * step, 200, 260 + 10 * step, 200));
        }
        double pinched = distance(activity.mImage.getPointOnMap(new PointF(100, 200)),
                activity.mImage.getPointOnMap(new PointF(200, 200)));
        assertTrue(pinched < span * 0.8);

        PointF a = activity.mImage.getPointOnMap(new PointF(100, 200));
        PointF b = activity.mImage.getPointOnMap(new PointF(200, 200));
        // The line between the fingers tilts from horizontal to atan2(180, 280) ≈ 33°, so the map
        // angle must change by more than 0.1 rad.
        map.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 20, 110, 300, 290));
        PointF c = activity.mImage.getPointOnMap(new PointF(100, 200));
        PointF d = activity.mImage.getPointOnMap(new PointF(200, 200));
        assertNotEquals(Math.atan2(b.y - a.y, b.x - a.x), Math.atan2(d.y - c.y, d.x - c.x), 0.1);

        // The first finger goes up and a new one (id 2) comes down: the two left turn the map a quarter.
        map.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP, 20, 110, 300, 290));
        // The remaining finger, id 1, now sits at index 0, and the new finger, id 2, at index 1.
        map.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 1, 2, 300, 290, 100, 290));
        // The vector from finger 1 to finger 2 turns from (−200, 0) to (0, −200), a quarter turn.
        map.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 1, 2, 300, 290, 300, 90));
        PointF e = activity.mImage.getPointOnMap(new PointF(100, 200));
        PointF f = activity.mImage.getPointOnMap(new PointF(200, 200));
        double turn = Math.toDegrees(Math.atan2(f.y - e.y, f.x - e.x) - Math.atan2(d.y - c.y, d.x - c.x));
        // Adding 540 keeps the operand of % positive, because turn lies within ±360°. This folds
        // turn into [−180, 180); for example −270 gives 270 % 360 − 180 = 90.
        assertEquals(90, Math.abs((turn + 540) % 360 - 180), 0.5);
    }

    @Test
    public void fixesAreStoredAndDrawnAsTheOwnTrackAndOldOnesGo() throws Exception {
        // A stored point three days old must be gone from the database once the display opens.
        TrackPoint old = new TrackPoint();
        old.setTime(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
        old.setLatitude(55.755);
        old.setLongitude(37.61);
        DbHelper.getInstance(TestMaps.context()).addLocation(old);
        TestMaps.grantLocation();
        MapDisplayActivity activity = open(TestMaps.park());
        assertTrue(DbHelper.getInstance(activity).getPoints(0).isEmpty());

        // Two fixes switch on the own track, and both are kept in the view and in the database.
        // The first one must fall near map x 600.
        TestMaps.fix(55.755, 37.61);
        TestMaps.fix(55.756, 37.612);
        assertTrue(activity.mImage.showTrack);
        assertEquals(2, activity.mImage.ownTrack.size());
        assertEquals(2, DbHelper.getInstance(activity).getPoints(0).size());
        assertEquals(600, activity.mImage.ownTrack.get(0).x, 2);
    }
}
