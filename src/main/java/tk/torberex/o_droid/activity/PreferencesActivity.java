package tk.torberex.o_droid.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tk.torberex.o_droid.fragment.SettingsFragment;

/**
 * Shows the settings.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
