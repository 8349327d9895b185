/*
 * Robolectric tests that run a competition end to end and check the competition screen's own
 * features. The first test walks the full chain: map display, level choice, affixment, the run
 * itself, then the protocol dialog and its saved file. The second covers the hard level's hidden
 * position and the camera fragment. The third covers the compass, shown only when the "compass"
 * preference is set and turned by sensor events. TestMaps supplies the map files, the location
 * permission and location fixes. ROUTE is shared by the chained test and by the run helper.
 */
package tk.torberex.o_droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.TestMaps;
import tk.torberex.o_droid.fragment.Camera2Fragment;
import tk.torberex.o_droid.util.AffineUtils;
import tk.torberex.o_droid.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompetitionActivityTest {

    /**
     * Route in map image pixels, passed to the route list result and to direct launches; the
     * protocol check later expects two rows for these three points.
     */
    private static final PointF[] ROUTE = {new PointF(200, 200), new PointF(700, 300), new PointF(1000, 600)};

    /** Latitude and longitude of an image pixel under the map's affixment. */
    private static double[] place(Bundle mapData, PointF pixel) {
        // Inverts the affixment by Cramer's rule, taking x = offsetX + a0 + a1·lon + a2·lat and y
        // = offsetY + b0 + b1·lon + b2·lat. Example with zero offsets, a1 = 2, a2 = 0, b1 = 0, b2
        // = 3: pixel (4, 9) gives det = 6, lat = 18 / 6 = 3 and lon = 12 / 6 = 2. A det of 0 makes
        // the double division return infinite or NaN values.
        double x = pixel.x - mapData.getFloat("offsetX") - mapData.getFloat("a0");
        double y = pixel.y - mapData.getFloat("offsetY") - mapData.getFloat("b0");
        double a1 = mapData.getFloat("a1"), a2 = mapData.getFloat("a2");
        double b1 = mapData.getFloat("b1"), b2 = mapData.getFloat("b2");
        double det = a1 * b2 - a2 * b1;
        return new double[]{(a1 * y - b1 * x) / det, (x * b2 - y * a2) / det};
    }

    @Test
    public void aRouteIsRunFromLevelAndAffixmentToTheSavedProtocol() throws Exception {
        File park = TestMaps.park();
        TestMaps.grantLocation();
        // Stores a non-numeric text as the precision preference before the run begins.
        PreferenceManager.getDefaultSharedPreferences(TestMaps.context()).edit().putString("precision", "abc").commit();
        MapDisplayActivity display = MapDisplayActivityTest.open(park);
        MapDisplayActivityTest.chooseRoute(display, ROUTE);
        display.findViewById(R.id.startBtn).performClick();
        // The start button must open the level screen for a result, so its intent can be replayed
        // below.
        ShadowActivity.IntentForResult toLevel = shadowOf(display).getNextStartedActivityForResult();

        // Clicking the first level row must finish the level screen; the display is fed that
        // result code and must then finish too.
        LevelActivity level = Robolectric.buildActivity(LevelActivity.class, toLevel.intent).setup().get();
        TestMaps.find(level.findViewById(android.R.id.content), ListView.class).performItemClick(null, 0, 0);
        assertTrue(level.isFinishing());
        shadowOf(display).receiveResult(toLevel.intent, shadowOf(level).getResultCode(), null);
        assertTrue(display.isFinishing());

        // The level screen itself starts affixment, and the first row maps to the "easy" level.
        Intent toAffix = shadowOf(level).getNextStartedActivity();
        assertEquals("easy", toAffix.getStringExtra("level"));
        AffixmentActivity affix = Robolectric.buildActivity(AffixmentActivity.class, toAffix).setup().get();
        assertEquals(affix.getString(R.string.affix_explain_full),
                ((TextView) affix.findViewById(R.id.explanationText)).getText().toString());
        // A location fix must exist before the affixment helper runs.
        TestMaps.fix(55.76, 37.62);
        AffixmentActivityTest.affix(affix);
        assertEquals(View.VISIBLE, affix.findViewById(R.id.startBtn).getVisibility());
        affix.findViewById(R.id.startBtn).performClick();
        Intent toRun = shadowOf(affix).getNextStartedActivity();

        CompetitionActivity run = Robolectric.buildActivity(CompetitionActivity.class, toRun).setup().get();
        // The run receives the route unchanged, and on the easy level the own position is drawn.
        assertEquals(Arrays.asList(ROUTE), run.mImage.mRoutePoints);
        assertTrue(!run.mImage.hidePos);
        // The saved affixment is read back so that route pixels can be turned into coordinates
        // with place.
        Bundle mapData = AffineUtils.readAffineFile(new File(Util.affixFileName(park.getPath())), run, park.getPath());
        // A fix close to the first one; after two location-button clicks and one second of
        // main-looper time, the view centre must lie within 2 px of the current position.
        TestMaps.fix(55.7501, 37.6199);
        run.findViewById(R.id.locationButton).performClick();
        run.findViewById(R.id.locationButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PointF centre = run.mImage.getPointOnMap(new PointF(run.mImage.getWidth() / 2f, run.mImage.getHeight() / 2f));
        assertEquals(run.mImage.currentPosition.x, centre.x, 2);
        assertEquals(run.mImage.currentPosition.y, centre.y, 2);
        // Fixes are fed at the coordinates of each route point in order; afterwards the protocol
        // dialog, tagged "protocol", must be showing.
        for (PointF point : ROUTE) {
            double[] latLon = place(mapData, point);
            TestMaps.fix(latLon[0], latLon[1]);
        }

        DialogFragment protocol = (DialogFragment) run.getSupportFragmentManager().findFragmentByTag("protocol");
        View view = protocol.getView();
        // Two rows, a total of two seconds, and a visible location-clicks line, since the location
        // button was used above.
        assertEquals(2, ((RecyclerView) view.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(run.getString(R.string.result) + ": 00:00:02",
                ((TextView) view.findViewById(R.id.resultText)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.locationClicksText).getVisibility());
        // Saving writes exactly one "Protocol " file beside the map; its first line starts with
        // leg 1 and two one-second times, and the toast names its full path.
        view.findViewById(R.id.saveButton).performClick();
        File[] saved = park.getParentFile().listFiles((dir, name) -> name.startsWith("Protocol "));
        assertEquals(1, saved.length);
        String text = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("(1)    00:00:01    00:00:01"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getAbsolutePath()));
    }

    /**
     * Starts the competition screen directly with mapPath, level and route extras, skipping the
     * display, level and affixment screens.
     */
    private static CompetitionActivity run(File map, String level) {
        return Robolectric.buildActivity(CompetitionActivity.class, new Intent()
                .putExtra("mapPath", map.getAbsolutePath()).putExtra("level", level)
                .putParcelableArrayListExtra("route", new ArrayList<>(Arrays.asList(ROUTE)))).setup().get();
    }

    @Test
    public void onTheHardLevelThePositionHidesAndTheCameraComesAndGoes() throws Exception {
        // Camera permission is granted first, so the camera button can add the fragment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        CompetitionActivity activity = run(TestMaps.park(), "hard");
        // The hard level hides the own position.
        assertTrue(activity.mImage.hidePos);

        // Fragment transactions run on the main looper, so it is idled after each step before the
        // container is checked.
        activity.findViewById(R.id.cameraButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cameraContainer) instanceof Camera2Fragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraContainer).getVisibility());
        activity.hideCamera();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.cameraContainer));
        assertEquals(View.GONE, activity.findViewById(R.id.cameraContainer).getVisibility());
        // The toast joins the photo_saved text, a space and the given path.
        activity.confirmPhotoSaved("/maps/park");
        assertEquals(activity.getString(R.string.photo_saved) + " /maps/park", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCompassShowsWhereSetAndTurnsWithTheSensors() throws Exception {
        File park = TestMaps.park();
        SensorManager sensors = (SensorManager) TestMaps.context().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors must be registered before the activities start, or there is nothing for the
        // compass to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // Without the compass preference the compass stays hidden; once it is set, only the
        // competition screen shows it and the map display still does not.
        assertEquals(View.GONE, run(park, "easy").findViewById(R.id.compassView).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(TestMaps.context()).edit().putBoolean("compass", true).commit();
        assertEquals(View.GONE, MapDisplayActivityTest.open(park).findViewById(R.id.compassView).getVisibility());
        CompetitionActivity activity = run(park, "easy");
        View compass = activity.findViewById(R.id.compassView);
        assertEquals(View.VISIBLE, compass.getVisibility());

        // Gravity only on z means the device lies flat. The field's horizontal part points along
        // the device x axis, so north is a quarter turn from the y axis. The absolute value lets
        // either sign of that 90° rotation pass, within 1°.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[]{30, 0, -40}).build());
        assertEquals(90, Math.abs(compass.getRotation()), 1);
    }
}
