package info.garvovel.stobusfinder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings from res/xml/preferences.xml: automatic favourites, how many of them, and
 * their reset. StopOpenHelper reads the values from the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
