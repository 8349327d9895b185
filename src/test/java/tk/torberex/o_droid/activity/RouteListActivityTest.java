/*
 * Robolectric tests of the route list screen: routes saved through Util for a map appear as rows
 * with a title, a count and a distance. The tests also cover sharing a route, picking one as the
 * activity result and deleting one by swiping. A distance left null is filled in when the list
 * opens on an affixed map. A new route is made by tapping in CreateRouteActivity, and its result
 * is fed back to the list by hand. Saved routes persist in the test context between calls within a
 * test, so each test saves before it opens the list.
 */
package tk.torberex.o_droid.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.TestMaps;
import tk.torberex.o_droid.util.ItemTouchCallback;
import tk.torberex.o_droid.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteListActivityTest {

    /**
     * Four corners of a 300 by 400 rectangle; walked in order and not closed, the path is 300 +
     * 400 + 300 = 1000 px long.
     */
    private static final ArrayList<PointF> SQUARE = new ArrayList<>(Arrays.asList(new PointF(0, 0),
            new PointF(300, 0), new PointF(300, 400), new PointF(0, 400)));

    /**
     * Runs the activity through its full start-up, with the map's absolute path and the affix flag
     * as extras.
     */
    private static RouteListActivity open(File map, boolean affix) {
        return Robolectric.buildActivity(RouteListActivity.class, new Intent()
                .putExtra("mapPath", map.getAbsolutePath()).putExtra("affix", affix)).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void routesAreListedSharedChosenAndSwipedAway() throws Exception {
        File park = TestMaps.park();
        // The name is stored with "+" in place of the space and shown as "Square run"; the 2345.0
        // meters show as "2.3 km".
        String route = Util.encodeRoute(SQUARE, "Square+run", "park.png", 2345.0);
        Util.saveEncodedRoute(TestMaps.context(), route, "park.png", false);
        // The route is saved before the list opens, so it is read at start-up.
        RouteListActivity activity = open(park, true);
        RecyclerView list = activity.findViewById(R.id.list);

        View row = TestMaps.row(list, 0);
        assertEquals("Square run", text(row, R.id.titleTextView));
        assertEquals("2", text(row, R.id.quantityTextView));
        assertEquals("2.3 km", text(row, R.id.distanceTextView));
        row.findViewById(R.id.shareButton).performClick();
        // Sharing starts a chooser; the wrapped intent in EXTRA_INTENT carries the whole encoded
        // route as its text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(route, share.getStringExtra(Intent.EXTRA_TEXT));
        // Clicking a route row sets the activity result, with the encoded route as the "route"
        // extra.
        row.performClick();
        assertEquals(route, shadowOf(activity).getResultIntent().getStringExtra("route"));

        // The private swipe callback is reached by reflection so the swipe can be fired without a
        // gesture; renaming mSwipeCallback breaks this test.
        java.lang.reflect.Field field = RouteListActivity.class.getDeclaredField("mSwipeCallback");
        field.setAccessible(true);
        ((ItemTouchCallback) field.get(activity)).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted after the delete is confirmed, before the storage and the list are
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(Util.getEncodedRoutes(activity, "park.png").isEmpty());
        // One row stays with no routes left: the list keeps its create row, which createRoute
        // finds at position 0.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.placeholder).getVisibility());
    }

    @Test
    public void aRouteSavedWithoutDistanceGetsItOnceTheMapIsAffixed() throws Exception {
        File park = TestMaps.park();
        // "Early" has no distance and "Late" has 10.0 m; both are saved before the list is opened
        // on the affixed map.
        Util.saveEncodedRoute(TestMaps.context(), Util.encodeRoute(SQUARE, "Early", "park.png", null), "park.png", false);
        Util.saveEncodedRoute(TestMaps.context(), Util.encodeRoute(SQUARE, "Late", "park.png", 10.0), "park.png", false);
        // Opening on an affixed map gives "Early" its distance and keeps the saved order and
        // Late's own value.
        RouteListActivity activity = open(park, true);

        List<String> routes = Util.getEncodedRoutes(activity, "park.png");
        assertEquals(2, routes.size());
        assertEquals("Early", Util.decodeName(routes.get(0)));
        // SQUARE is 1000 px, and the park's affixment gives 1.1977 m per pixel, so the stored
        // value is about 1197.7 m, shown as "1.2 km".
        assertEquals(1000 * 1.1977284890201114, Double.parseDouble(Util.decodeDistance(routes.get(0))), 0.01);
        assertEquals("10.0", Util.decodeDistance(routes.get(1)));
        assertEquals("1.2 km", text(TestMaps.row(activity.findViewById(R.id.list), 0),
                R.id.distanceTextView));

        // A route for a second map, opened with affix false, keeps its distance as the text
        // "null".
        Util.saveEncodedRoute(TestMaps.context(), Util.encodeRoute(SQUARE, "Gone", "lake.png", null), "lake.png", false);
        File gone = new File(park.getParentFile().getParentFile(), "lake/lake.png");
        assertEquals("null", Util.decodeDistance(Util.getEncodedRoutes(open(gone, false), "lake.png").get(0)));
    }

    /** Creates a route of three taps through the list's create row and returns the stored one. */
    private static String createRoute(File map, boolean affix) {
        // Opens the list, then starts route creation from the goFindButton of row 0, the create
        // row while no route is stored.
        RouteListActivity list = open(map, affix);
        TestMaps.row(list.findViewById(R.id.list), 0).findViewById(R.id.goFindButton).performClick();
        ShadowActivity.IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
        // The create activity is built from the exact intent the list started, so it gets the same
        // extras.
        CreateRouteActivity activity = Robolectric.buildActivity(CreateRouteActivity.class, create.intent).setup().get();
        for (PointF tap : new PointF[]{new PointF(50, 50), new PointF(250, 50), new PointF(250, 300)}) {
            // Taps are in view coordinates; the saved points are map coordinates, as checked at
            // the end.
            TestMaps.tap(activity.mImage, tap.x, tap.y);
        }
        activity.findViewById(R.id.saveButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestMaps.find(dialog.getWindow().getDecorView(), EditText.class).setText("Evening loop");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted save; after it the create activity must be finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // The result is handed back by hand with the create activity's result code and no data;
        // the list then shows the new route above the create row.
        shadowOf(list).receiveResult(create.intent, shadowOf(activity).getResultCode(), null);

        RecyclerView rows = list.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Evening loop", text(TestMaps.row(rows, 0), R.id.titleTextView));
        // Three tapped points give a count of 1 here, against 2 for the four points of SQUARE.
        assertEquals("1", text(TestMaps.row(rows, 0), R.id.quantityTextView));
        String route = Util.getEncodedRoutes(list, map.getName()).get(0);
        ArrayList<PointF> points = Util.decodePoints(route);
        // The second stored point equals the tap at (250, 50) converted by getPointOnMap.
        assertEquals(activity.mImage.getPointOnMap(new PointF(250, 50)), points.get(1));
        return route;
    }

    @Test
    public void tappedPointsAreSavedAsANamedRouteWithItsDistanceWhenTheMapIsAffixed() throws Exception {
        String affixed = createRoute(TestMaps.park(), true);
        // On the affixed map the distance is the pixel length times 1.1977 m per pixel.
        assertEquals(Util.routeDistanceInPx(Util.decodePoints(affixed)) * 1.1977284890201114,
                Double.parseDouble(Util.decodeDistance(affixed)), 0.01);

        // On a map with no affixment the distance stays "null", and the route keeps the map file's
        // name.
        String plain = createRoute(TestMaps.unaffixed("lake"), false);
        assertEquals("null", Util.decodeDistance(plain));
        assertEquals("lake.png", Util.decodeMap(plain));
    }
}
