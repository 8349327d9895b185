/*
 * Robolectric tests for the map list screen. They cover listing the stored maps with their
 * affixment state plus a trailing add row, adding a picked picture through the rotation dialog,
 * deleting a swiped map after confirmation, opening a route link, and the options menu. TestMaps
 * creates an affixed map named park and an unaffixed map under the list's storage path. addPicture
 * drives the add flow, starting from empty storage, and returns the activity for the two copy
 * tests.
 */
package tk.torberex.o_droid.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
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

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.TestMaps;
import tk.torberex.o_droid.util.ItemTouchCallback;
import tk.torberex.o_droid.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapListActivityTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launchListsEachMapWithItsAffixmentAndTheAddRow() throws Exception {
        TestMaps.park();
        TestMaps.unaffixed("lake");
        MapListActivity activity = Robolectric.buildActivity(MapListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);

        // Two maps plus the add row.
        assertEquals(3, list.getAdapter().getItemCount());
        ArrayList<String> titles = new ArrayList<>();
        // The order of the two maps is not fixed, so titles are collected and matched by name.
        // Only the affixed park shows a quality text and an explore button.
        for (int i = 0; i < 2; i++) {
            View row = TestMaps.row(list, i);
            titles.add(text(row, R.id.mapTitleTextView));
            boolean affixed = text(row, R.id.mapTitleTextView).equals("park.png");
            assertEquals(affixed, row.findViewById(R.id.mapQualityTextView).getVisibility() == View.VISIBLE);
            assertEquals(affixed, row.findViewById(R.id.exploreButton).getVisibility() == View.VISIBLE);
        }
        assertTrue(titles.containsAll(Arrays.asList("park.png", "lake.png")));
        assertEquals(activity.getString(R.string.has_affixment),
                text(TestMaps.row(list, titles.indexOf("park.png")), R.id.mapQualityTextView));
        // The last row is the add row, and the placeholder hides once maps exist.
        assertTrue(TestMaps.row(list, 2).findViewById(R.id.goFindButton) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.placeholder).getVisibility());

        View park = TestMaps.row(list, titles.indexOf("park.png"));
        park.findViewById(R.id.affixmentButton).performClick();
        Intent affix = shadowOf(activity).getNextStartedActivity();
        assertEquals(AffixmentActivity.class.getName(), affix.getComponent().getClassName());
        // The map path is the map's own folder in the storage path, named after the map.
        assertEquals(new File(MapListActivity.getStoragePath(activity, false), "park/park.png").getPath(),
                affix.getStringExtra("mapPath"));
        park.findViewById(R.id.exploreButton).performClick();
        assertEquals(MapDisplayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private MapListActivity addPicture(boolean turned, String name) throws Exception {
        MapListActivity activity = Robolectric.buildActivity(MapListActivity.class).setup().get();
        // Storage starts empty here, so the placeholder shows and row 0 is the add row.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.placeholder).getVisibility());
        TestMaps.row(activity.findViewById(R.id.list), 0).findViewById(R.id.goFindButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker intent wraps a GET_CONTENT intent in its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The picker result is the sample park.png file, and idling lets the rotation dialog
        // appear.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("sample/maps/park/park.png").getAbsoluteFile())));
        ShadowLooper.idleMainLooper();

        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rotation")).getView();
        // The name field starts out with the picked file's name.
        assertEquals("park.png", ((EditText) dialog.findViewById(R.id.mapNameEditText)).getText().toString());
        ((EditText) dialog.findViewById(R.id.mapNameEditText)).setText(name);
        if (turned) dialog.findViewById(R.id.rotateRightButton).performClick();
        dialog.findViewById(R.id.okButton).performClick();
        // Idling runs the copy and the list refresh before the caller checks them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void aPickedPictureIsCopiedUnderItsNewNameAndListed() throws Exception {
        MapListActivity activity = addPicture(false, "forest");

        // The name "forest" is given without an extension but is stored as forest/forest.png,
        // byte-for-byte the same size as the source. The new map is listed first, before the add
        // row.
        File copy = new File(MapListActivity.getStoragePath(activity, false), "forest/forest.png");
        assertEquals(new File("sample/maps/park/park.png").length(), copy.length());
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("forest.png", text(TestMaps.row(list, 0), R.id.mapTitleTextView));
    }

    @Test
    public void aTurnedPictureIsStoredTurned() throws Exception {
        MapListActivity activity = addPicture(true, "hill.png");

        // With the extension typed in, the folder is still "hill" and the file is not doubled to
        // hill.png.png; one right turn must leave the copy 800 wide and 1200 tall.
        File copy = new File(MapListActivity.getStoragePath(activity, false), "hill/hill.png");
        assertEquals(800, Util.getMapSize(copy).right);
        assertEquals(1200, Util.getMapSize(copy).bottom);
    }

    @Test
    public void aSwipedMapIsDeletedAfterConfirmingAndTheAddRowStays() throws Exception {
        File park = TestMaps.park();
        // A route saved for park.png must be deleted together with the map.
        Util.saveEncodedRoute(TestMaps.context(), Util.encodeRoute(new ArrayList<>(Arrays.asList(new PointF(10, 20),
                new PointF(300, 400))), "Loop", "park.png", null), "park.png", false);
        MapListActivity activity = Robolectric.buildActivity(MapListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // The swipe callback is private, so it is read by reflection and called directly.
        java.lang.reflect.Field field = MapListActivity.class.getDeclaredField("mSwipeCallback");
        field.setAccessible(true);
        ItemTouchCallback swipe = (ItemTouchCallback) field.get(activity);
        TestMaps.row(list, 1);

        // Swiping the add row at position 1 changes nothing.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertEquals(2, list.getAdapter().getItemCount());

        // Swiping the map and confirming in the dialog removes its folder and its routes, leaving
        // only the add row.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(park.getParentFile().exists());
        assertTrue(Util.getEncodedRoutes(activity, "park.png").isEmpty());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aRouteLinkOpensItsMapWithTheRouteDrawn() throws Exception {
        File park = TestMaps.park();
        // A three-point route link with 1200.0 as the last argument, delivered as a VIEW intent.
        String link = Util.encodeRoute(new ArrayList<>(Arrays.asList(new PointF(10, 20), new PointF(300, 400),
                new PointF(600, 100))), "Loop", "park.png", 1200.0);
        MapListActivity list = Robolectric.buildActivity(MapListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();

        // The list opens the display for park, with route mode on and all three points kept; start
        // then leads to the level screen with the same three points.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(MapDisplayActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(park.getAbsolutePath(), opened.getStringExtra("mapPath"));
        MapDisplayActivity map = Robolectric.buildActivity(MapDisplayActivity.class, opened).setup().get();
        assertTrue(map.mImage.routeMode);
        assertEquals(new PointF(300, 400), map.mImage.mRoutePoints.get(1));
        assertEquals(3, map.mImage.mRoutePoints.size());
        assertEquals(View.VISIBLE, map.findViewById(R.id.startBtn).getVisibility());
        map.findViewById(R.id.startBtn).performClick();
        Intent level = shadowOf(map).getNextStartedActivity();
        assertEquals(LevelActivity.class.getName(), level.getComponent().getClassName());
        assertEquals(3, level.getParcelableArrayListExtra("route").size());
    }

    @Test
    public void theOptionsMenuOpensTheSettings() {
        MapListActivity activity = Robolectric.buildActivity(MapListActivity.class).setup().get();
        // Menu item 0 must open the settings screen.
        shadowOf(activity).clickMenuItem(0);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
