/*
 * Builds the settings screen from R.xml.preferences and passes each changed value straight to
 * HrGrapherActivity's static setters, so a choice takes effect without a restart.
 */
package com.dsi.ant.antplus.grapher.heartrate;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the data source (1 ANT+, 2 Google Fit) and keep screen on, handed to
 * HrGrapherActivity as they change.
 */
public class HrPreferenceActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before findPreference, since the preferences exist only once the resource
        // has been inflated.
        addPreferencesFromResource(R.xml.preferences);

        findPreference("PREF_DATA_SOURCE").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The data source arrives as a String, so it is parsed to an int here. A
                // non-numeric value would throw NumberFormatException.
                HrGrapherActivity.setDataSource(Integer.parseInt((String) newValue));
                // Returning true lets the preference store the new value as well.
                return true;
            }
        });
        findPreference("PREF_KEEP_SCREEN_ON").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The keep-screen-on value arrives as a Boolean.
                HrGrapherActivity.setKeepScreenOn((Boolean) newValue);
                return true;
            }
        });
    }
}
