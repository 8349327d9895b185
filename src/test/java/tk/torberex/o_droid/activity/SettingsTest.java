/*
 * Robolectric tests of the settings screen and of the declination list it opens. The first test
 * checks that preference summaries show stored values or defaults and follow later changes. It
 * also checks that the compass preference follows the device's compass feature and that the
 * declination entry starts DeclinationListActivity. The second test edits an affixed map's
 * declination in that list, checks that a bad number is refused, and checks that the affixment
 * file keeps its other values. It also checks that the list's opening dialog is not shown again.
 */
package tk.torberex.o_droid.activity;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.TestMaps;
import tk.torberex.o_droid.util.AffineUtils;
import tk.torberex.o_droid.util.TSAGeoMag;
import tk.torberex.o_droid.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds PreferencesActivity and takes its settings fragment from android.R.id.content.
     */
    private static PreferenceFragmentCompat settings() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void summariesShowTheStoredValuesAndDeclinationOpensItsList() {
        // The values are written and committed before the screen is built, so the summaries are
        // read from storage.
        PreferenceManager.getDefaultSharedPreferences(TestMaps.context()).edit().putString("track_color", "green")
                .putString("screen_width", "62").putString("precision", "35").commit();
        PreferenceFragmentCompat settings = settings();

        assertEquals("Green", settings.findPreference("track_color").getSummary());
        // "CP_color" was never written, so its summary shows the default, "Red".
        assertEquals("Red", settings.findPreference("CP_color").getSummary());
        // The width summary joins the value in millimeters with the size explanation, formatted in
        // the default locale.
        assertEquals(String.format(Locale.getDefault(), "62 mm (%s)", settings.getString(R.string.size_explanation)),
                settings.findPreference("screen_width").getSummary());
        assertEquals("35 meters", settings.findPreference("precision").getSummary());
        // The compass feature has not been reported yet, so the preference is disabled.
        assertFalse(settings.findPreference("compass").isEnabled());
        // SharedPreferences holds change listeners only weakly, so a collection here checks that
        // the screen keeps its own listener alive; otherwise the later change would go unnoticed.
        System.gc();
        PreferenceManager.getDefaultSharedPreferences(TestMaps.context()).edit().putString("track_color", "magenta").commit();
        // Delivers the change notification before the summary is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Magenta", settings.findPreference("track_color").getSummary());

        settings.findPreference("declination").performClick();
        assertEquals(DeclinationListActivity.class.getName(),
                shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());

        // After the compass feature is reported, a freshly built screen enables the preference.
        shadowOf(TestMaps.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        assertTrue(settings().findPreference("compass").isEnabled());
    }

    /**
     * Opens the edit dialog from row 0, types the text, confirms, then runs the posted work.
     */
    private static void enterDeclination(DeclinationListActivity activity, String text) {
        TestMaps.row(activity.findViewById(R.id.recycler_view), 0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestMaps.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anAffixedMapsDeclinationIsShownBesideTheModelsAndEdited() throws Exception {
        File park = TestMaps.park();
        // The affixment file sits beside the map, with the map's extension replaced by .txt.
        File affixment = new File(Util.affixFileName(park.getPath()));
        // a1 is read before the edit so the test can show that changing the declination leaves the
        // affine values as they were.
        float a1 = AffineUtils.readAffineFile(affixment, TestMaps.context(), park.getPath()).getFloat("a1");
        DeclinationListActivity activity = Robolectric.buildActivity(DeclinationListActivity.class).setup().get();
        // The list shows a dialog on its first start; it is dismissed before the rows are used.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View row = TestMaps.row(list, 0);
        assertEquals("park.png", ((TextView) row.findViewById(R.id.mapNameText)).getText().toString());
        // The model value comes from TSAGeoMag at the park's position, formatted with two decimals
        // and a point separator.
        String model = String.format(Locale.CANADA, "%.2f", new TSAGeoMag().getDeclination(55.76, 37.60));
        // A row shows the map's stored declination (0 at first) followed by the model value in
        // parentheses.
        assertEquals("0.00˚(" + model + "˚)", ((TextView) row.findViewById(R.id.declinationText)).getText().toString());

        // Text that is not a number gives the wrong_number toast.
        enterDeclination(activity, "abc");
        assertEquals(activity.getString(R.string.wrong_number), ShadowToast.getTextOfLatestToast());
        enterDeclination(activity, "-7.5");

        // The accepted value is written into the affixment file as a double.
        assertEquals(-7.5, Util.readAffixmentFile(affixment, activity).getDouble("declination"), 0);
        Bundle reloaded = AffineUtils.readAffineFile(affixment, activity, park.getPath());
        assertEquals(a1, reloaded.getFloat("a1"), 0);
        // Rewriting the file keeps the map width and the affine values.
        assertEquals(1200, reloaded.getInt("width"));
        assertEquals("-7.50˚(" + model + "˚)",
                ((TextView) TestMaps.row(list, 0).findViewById(R.id.declinationText)).getText().toString());
        // A second start of the list must add no shown dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(DeclinationListActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
