/*
 * Hosts the device preference screen: onCreate sets the layout, makes the toolbar the action bar
 * with an up arrow and a title, and places DevicePreferencesFragment in settings_container only on
 * a first creation.
 */
package net.jalrimex.android.ptttouch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.appbar.MaterialToolbar;

public class DeviceSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        MaterialToolbar toolbar = findViewById(R.id.toolbar_device_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_device_settings);
        }
        // The up arrow only finishes this activity and builds no parent intent, so the user lands
        // back on whatever screen opened it.
        toolbar.setNavigationOnClickListener(v -> finish());

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new DevicePreferencesFragment())
                    .commit();
        }
    }

    /** Shows xml/device_preferences; the values are kept in the default shared preferences. */
    public static class DevicePreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey is passed through unchanged; when it is null, the whole hierarchy of the
            // file becomes the root.
            setPreferencesFromResource(R.xml.device_preferences, rootKey);
        }
    }
}
