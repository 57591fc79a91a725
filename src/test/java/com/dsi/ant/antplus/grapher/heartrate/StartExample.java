package com.dsi.ant.antplus.grapher.heartrate;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The start (not a test; see README.md): runs the app under Robolectric as a user would with an
 * ANT+ heart-rate strap. The host's part is Host's; the readings come from -Dreadings=72,80 and
 * reach the ANT+ plugin stand-in one second apart. Prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void run()
    {
        Host host = new Host(true);
        HrGrapherActivity activity = Host.launch().get();

        // Power with no source chosen opens the settings, where ANT+ is chosen.
        Host.tap(activity, R.id.action_power);
        HrPreferenceActivity settings = Robolectric.buildActivity(HrPreferenceActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Host.choose(settings.findPreference("PREF_DATA_SOURCE"), "1");
        Host.tap(activity, R.id.action_power);

        for (String reading : System.getProperty("readings", "72,80").split(","))
        {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            host.antPlugin.sendHeartRate(Integer.parseInt(reading.trim()));
            Host.idle();
        }

        System.out.println("Screen: " + Host.status(activity).getText());
        boolean warning = activity.findViewById(R.id.textView_ZeroDetectedMessage).getVisibility() == View.VISIBLE;
        System.out.println("Zero warning: " + (warning ? "shown" : "hidden"));
        for (int i = 0; i < activity.heartRateSeries.getItemCount(); i++)
        {
            System.out.printf("Point: %.3f min, %.0f BPM%n", activity.heartRateSeries.getX(i), activity.heartRateSeries.getY(i));
        }
    }
}
