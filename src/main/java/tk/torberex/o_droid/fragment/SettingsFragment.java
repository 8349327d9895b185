/*
 * Builds the settings screen from the preferences resource and keeps each summary in step with the
 * stored value. A listener on the default shared preferences reruns adjustSaved on every change,
 * and adjustSaved also runs once at creation. It greys out the compass option on devices without a
 * compass sensor and writes readable summaries for the two colors, the screen width and height,
 * and the precision. Tapping the declination entry opens a separate list screen.
 */
package tk.torberex.o_droid.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.activity.DeclinationListActivity;

public class SettingsFragment extends PreferenceFragmentCompat {

    /** Shared preferences hold their listeners weakly, so the fragment keeps its own. */
    private SharedPreferences.OnSharedPreferenceChangeListener mListener;

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Any change to any key triggers a full refresh of all summaries, not only a refresh of
        // the changed one.
        prefs.registerOnSharedPreferenceChangeListener(mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                adjustSaved(sharedPreferences);
            }
        });
        // This first call fills the summaries before any preference changes.
        adjustSaved(prefs);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        if ("declination".equals(preference.getKey())) {
            Intent intent = new Intent(getContext(), DeclinationListActivity.class);
            startActivity(intent);
        }

        // The click is still passed to super, so the default handling runs for every preference,
        // including declination.
        return super.onPreferenceTreeClick(preference);
    }

    private void adjustSaved(SharedPreferences sharedPreferences) {
        Context context = getContext();
        // getContext() is null while the fragment is not attached, and every later step needs the
        // context or its resources.
        if(context == null) {
            return;
        }

        boolean canUseCompass = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        PreferenceScreen screen = getPreferenceScreen();
        
        if (!canUseCompass) {
            // The option is only ever disabled here; a device that has a compass leaves it as the
            // XML defines it.
            Preference preference = screen.findPreference("compass");
            preference.setEnabled(false);
        }

        //set colors summaries
        String[] values = getResources().getStringArray(R.array.colores);
        String[] colorNames = getResources().getStringArray(R.array.color_list);
        String trackColor = sharedPreferences.getString("track_color", "blue");
        String cpColor = sharedPreferences.getString("CP_color", "red");

        // The values and colorNames arrays are parallel, so a match at index i shows the name at
        // i. A stored value with no match leaves the summary as it is.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(trackColor)) {
                screen.findPreference("track_color").setSummary(colorNames[i]);
            }
            if (values[i].equals(cpColor)) {
                screen.findPreference("CP_color").setSummary(colorNames[i]);
            }
        }

        //set screen size summaries
        String sWidth = sharedPreferences.getString("screen_width", null);
        String sHeight = sharedPreferences.getString("screen_height", null);
        String sMm = getString(R.string.mm);

        if (sWidth != null) {
            screen.findPreference("screen_width").setSummary(String.format(Locale.getDefault(),"%s %s (%s)", sWidth, sMm, getString(R.string.size_explanation)));
        }
        if (sHeight != null) {
            screen.findPreference("screen_height").setSummary(String.format(Locale.getDefault(),"%s %s (%s)", sHeight, sMm, getString(R.string.size_explanation)));
        }


        //adjust precision
        String sAccuracy = sharedPreferences.getString("precision", "20");
        // The fallback of 20 matches the stored default. A stored value that is not a number keeps
        // 20, and the int cast below truncates, so "12.7" shows as 12.
        float accuracy = 20;
        if (sAccuracy != null) {
            try {
                accuracy = Float.parseFloat(sAccuracy);
            } catch (NumberFormatException ignored) {}
        }
        screen.findPreference("precision").setSummary(String.format(Locale.getDefault(), "%d %s", (int)accuracy, getString(R.string.meters)));
    }
}
