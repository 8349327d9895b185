/*
 * Drives AffixmentActivity under Robolectric as a user would: a tap on the map image opens a
 * coordinate dialog, and typed, pasted or GPS coordinates tie that pixel to a place. Three such
 * points make an affixment, whose file is then read back through AffineUtils and Util. The static
 * helpers are shared by the tests, which also cover refused input, sharing an affixment to another
 * map, the map panel and the own position marker. Storage is filled through TestMaps, and the main
 * looper is idled after clicks so that posted work and toasts are done before the asserts.
 */
package tk.torberex.o_droid.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.TestMaps;
import tk.torberex.o_droid.util.AffineUtils;
import tk.torberex.o_droid.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AffixmentActivityTest {

    /**
     * The map goes by absolute path in the "mapPath" extra, and "level" only when given; setup
     * takes the activity through its startup, so its views exist on return.
     */
    static AffixmentActivity open(File map, String level) {
        Intent intent = new Intent().putExtra("mapPath", map.getAbsolutePath());
        if (level != null) intent.putExtra("level", level);
        return Robolectric.buildActivity(AffixmentActivity.class, intent).setup().get();
    }

    /**
     * The tap is dispatched to the image view, and the dialog it opens is taken as the latest one
     * shown; the cast expects an AlertDialog.
     */
    static AlertDialog tapForDialog(AffixmentActivity activity, float x, float y) {
        TestMaps.tap(activity.mImage, x, y);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void enter(AlertDialog dialog, String latitude, String longitude) {
        ((EditText) dialog.findViewById(R.id.latitudeET)).setText(latitude);
        ((EditText) dialog.findViewById(R.id.longitudeET)).setText(longitude);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button posted to the main thread, such as the toast that the tests
        // then read.
        ShadowLooper.idleMainLooper();
    }

    /** Three taps, typed in three ways: decimal, "I am here" (the fix must be there) and pasted. */
    static void affix(AffixmentActivity activity) {
        // The first point is typed in decimal degrees at view pixel (40, 60).
        enter(tapForDialog(activity, 40, 60), "55.76", "37.60");
        AlertDialog second = tapForDialog(activity, 280, 60);
        second.findViewById(R.id.iAmHereButton).performClick();
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog third = tapForDialog(activity, 40, 400);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "55°45'0\"N, 37°36'0\"E"));
        // The pasted text stands for 55.75, 37.60: 45 minutes are 45/60 = 0.75 degree and 36
        // minutes are 36/60 = 0.6 degree.
        third.findViewById(R.id.pasteFromBuffer).performClick();
        third.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void threeTappedPointsWithCoordinatesWriteTheAffineFile() throws Exception {
        File map = TestMaps.unaffixed("lake");
        TestMaps.grantLocation();
        AffixmentActivity activity = open(map, null);
        TestMaps.fix(55.76, 37.62);

        // A latitude with an empty longitude is refused with the wrong_coord toast, and the same
        // pixel can then be tapped again.
        enter(tapForDialog(activity, 100, 100), "55.7", "");
        assertEquals(activity.getString(R.string.wrong_coord), ShadowToast.getTextOfLatestToast());
        AlertDialog unread = tapForDialog(activity, 100, 100);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "55 north, 37 east"));
        unread.findViewById(R.id.pasteFromBuffer).performClick();
        // Text that cannot be read as coordinates gives the joke_clipboard toast; the dialog is
        // then cancelled with its negative button.
        assertEquals(activity.getString(R.string.joke_clipboard), ShadowToast.getTextOfLatestToast());
        unread.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        affix(activity);

        assertEquals(activity.getString(R.string.success_affixment), ShadowToast.getTextOfLatestToast());
        Bundle mapData = AffineUtils.readAffineFile(new File(Util.affixFileName(map.getPath())), activity,
                map.getPath());
        // The taps and places are those of affix; each tap becomes an image pixel through the
        // view's inverse matrix, and the written affixment must map its place to within 2 pixels
        // of it.
        PointF[] taps = {new PointF(40, 60), new PointF(280, 60), new PointF(40, 400)};
        LatLng[] places = {new LatLng(55.76, 37.60), new LatLng(55.76, 37.62), new LatLng(55.75, 37.60)};
        for (int i = 0; i < 3; i++) {
            PointF expected = activity.mImage.getPointOnMap(taps[i]);
            Point point = Util.getPositionOnMap(mapData, places[i]);
            assertEquals(expected.x, point.x, 2);
            assertEquals(expected.y, point.y, 2);
        }
        // Once the map is affixed, the start button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.startBtn).getVisibility());
    }

    @Test
    public void halfTypedCoordinatesAndANoteForAnAffixmentAreRefusedAndTheMapStillOpens() throws Exception {
        File lake = TestMaps.unaffixed("lake");
        AffixmentActivity activity = open(lake, null);
        // A lone minus sign is not a latitude and is refused.
        enter(tapForDialog(activity, 100, 100), "-", "37.6");
        assertEquals(activity.getString(R.string.wrong_coord), ShadowToast.getTextOfLatestToast());
        AlertDialog degrees = tapForDialog(activity, 100, 100);
        ((EditText) degrees.findViewById(R.id.latGradEditText)).setText("59");
        enter(degrees, "", "37.6");
        assertEquals(activity.getString(R.string.wrong_coord), ShadowToast.getTextOfLatestToast());
        // Neither refused point stored anything: "lat1" still reads its default 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("lat1", 0), 0);

        // The form that is left gives its values to the other, and unreadable text switches without them.
        AlertDialog forms = tapForDialog(activity, 100, 100);
        View system = forms.findViewById(R.id.metricSystemButton);
        EditText decimal = forms.findViewById(R.id.latitudeET);
        EditText grad = forms.findViewById(R.id.latGradEditText);
        EditText min = forms.findViewById(R.id.latMinEditText);
        decimal.setText("55.5");
        ((EditText) forms.findViewById(R.id.longitudeET)).setText("37.6");
        system.performClick();
        grad.setText("56");
        system.performClick();
        // Switching to degrees and minutes turned 55.5 into 55 degrees and 30 minutes; with the
        // degrees changed to 56, switching back gives 56 + 30/60 = 56.5.
        assertEquals("56.5", decimal.getText().toString());
        system.performClick();
        min.setText("");
        system.performClick();
        decimal.setText("-");
        system.performClick();
        grad.setText("57");
        min.setText("30");
        // The last switch met unreadable decimal text, so the degree form is what is saved: 57 +
        // 30/60 = 57.5, exact as a float, stored under "lat1".
        forms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(57.5, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("lat1", 0), 0);

        File note = new File(activity.getCacheDir(), "note.txt");
        try (FileWriter writer = new FileWriter(note)) {
            writer.write("Meet at nine.\n");
        }
        // The first menu item picks a file to load an affixment from; the plain note is delivered
        // as the picker's result.
        activity.findViewById(R.id.moreButton).performClick();
        popupList().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
        assertEquals(activity.getString(R.string.affixment_error), ShadowToast.getTextOfLatestToast());
        // The rejected file left no affixment, so the map opens again with null map data, both
        // here and in the display activity.
        assertNull(open(lake, null).mapData);
        assertNull(MapDisplayActivityTest.open(lake).mapData);
    }

    private static ListView popupList() {
        // Idling first lets the popup shown by the click appear before it is looked up.
        ShadowLooper.idleMainLooper();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void aSharedAffixmentDownloadedForAnotherMapLoadsTheSameCoefficients() throws Exception {
        AffixmentActivity park = open(TestMaps.park(), null);
        park.findViewById(R.id.moreButton).performClick();
        ListView menu = popupList();
        // A map with an affixment offers two menu items; the second shares it, and the chooser
        // carries the send intent in EXTRA_INTENT.
        assertEquals(2, menu.getCount());
        menu.performItemClick(null, 1, 1);
        Intent share = shadowOf(park).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File shared = new File(park.getCacheDir(), "shared.txt");
        try (FileWriter writer = new FileWriter(shared)) {
            writer.write(share.getStringExtra(Intent.EXTRA_TEXT));
        }

        File lake = TestMaps.unaffixed("lake");
        AffixmentActivity activity = open(lake, null);
        activity.findViewById(R.id.moreButton).performClick();
        ListView lakeMenu = popupList();
        // The unaffixed map offers only the load item.
        assertEquals(1, lakeMenu.getCount());
        lakeMenu.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shared)));

        Bundle loaded = AffineUtils.readAffineFile(new File(Util.affixFileName(lake.getPath())), activity, lake.getPath());
        // The coefficients must match exactly, with no tolerance, after passing through the shared
        // text.
        assertEquals(park.mapData.getFloat("a1"), loaded.getFloat("a1"), 0);
        assertEquals(park.mapData.getFloat("b0"), loaded.getFloat("b0"), 0);
        assertEquals(park.mapData.getDouble("meters per pixel"), loaded.getDouble("meters per pixel"), 0);
        // startsWith leaves room for more text after the success message in the toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.success_affixment)));
    }

    @Test
    public void theMapboxPanelShowsAndATapOnItCopiesTheCoordinates() throws Exception {
        AffixmentActivity activity = open(TestMaps.park(), null);
        ShadowLooper.idleMainLooper();
        View panel = activity.findViewById(R.id.mapBox);
        // The panel starts collapsed at zero height; its button opens it to half the screen
        // height.
        assertEquals(0, panel.getHeight());

        activity.findViewById(R.id.mapBoxBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Util.getScreenHeight(activity) / 2, panel.getLayoutParams().height);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layersBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controlsLayout).getVisibility());

        activity.findViewById(R.id.layersBtn).performClick();
        popupList().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // A tap at the panel's centre copies "latitude,longitude" to the clipboard, and both must
        // equal the map's stored centre.
        TestMaps.tap(panel, panel.getWidth() / 2f, panel.getHeight() / 2f);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String[] copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString().split(",");
        assertEquals(activity.mapData.getDouble("latitude"), Double.parseDouble(copied[0]), 1e-9);
        assertEquals(activity.mapData.getDouble("longitude"), Double.parseDouble(copied[1]), 1e-9);

        activity.findViewById(R.id.zoomOutBtn).performClick();
        TestMaps.tap(panel, panel.getWidth() / 2f, 0);
        // After zooming out, a tap on the panel's top edge copies a point further north, so the
        // latitude grows.
        double north = Double.parseDouble(clipboard.getPrimaryClip().getItemAt(0).getText().toString().split(",")[0]);
        assertTrue(north > activity.mapData.getDouble("latitude"));

        // The same button closes the panel again and hides the layers button.
        activity.findViewById(R.id.mapBoxBtn).performClick();
        assertEquals(0, panel.getLayoutParams().height);
        assertEquals(View.GONE, activity.findViewById(R.id.layersBtn).getVisibility());
    }

    @Test
    public void theOwnPositionShowsOnTheAffixedMapInsideItsBounds() throws Exception {
        TestMaps.grantLocation();
        AffixmentActivity activity = open(TestMaps.park(), null);
        TestMaps.fix(55.755, 37.61);
        assertFalse(activity.mImage.hidePos);
        // The park picture is 1200 by 800 pixels over 55.76..55.75 N and 37.60..37.62 E, so a fix
        // in its middle lands at x = 0.01/0.02 * 1200 = 600 and y = 0.005/0.01 * 800 = 400.
        assertEquals(600, activity.mImage.currentPosition.x, 2);
        assertEquals(400, activity.mImage.currentPosition.y, 2);
        TestMaps.fix(56.0, 38.0);
        // A fix north-east of the map is held at its corner, exactly (1200, 0).
        assertEquals(1200, activity.mImage.currentPosition.x);
        assertEquals(0, activity.mImage.currentPosition.y);

        AffixmentActivity lake = open(TestMaps.unaffixed("lake"), null);
        TestMaps.fix(55.755, 37.61);
        // Without an affixment the marker is hidden, yet the fix is still kept.
        assertTrue(lake.mImage.hidePos);
        assertNotNull(lake.lastGpsLocation);
    }
}
