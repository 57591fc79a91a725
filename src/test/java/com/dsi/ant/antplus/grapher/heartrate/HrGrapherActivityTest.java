/*
 * Exercises the main screen. It checks the initial off state and menu order, settings chosen from
 * the power button that take effect on the next launch, power off stopping the collector, and a
 * relaunch replaying the readings the collector kept. It also checks that a reading from another
 * thread waits while the collector's sample list is locked. Tests that bind create a Host first.
 */
package com.dsi.ant.antplus.grapher.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HrGrapherActivityTest
{
    @Test
    public void startsOffWithPowerAndSettings()
    {
        // No Host or saved source is needed just to inspect the idle screen.
        HrGrapherActivity activity = Host.launch().get();

        TextView status = Host.status(activity);
        assertEquals("Off", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        Menu menu = Host.menu(activity);
        // Power is the first menu item and settings the second, and power starts unchecked.
        assertEquals(R.id.action_power, menu.getItem(0).getItemId());
        assertFalse(menu.getItem(0).isChecked());
        assertEquals(R.id.action_settings, menu.getItem(1).getItemId());
    }

    @Test
    public void settingsChooseSourceAndKeepScreenOnForTheNextStart()
    {
        Host host = new Host(true);
        ActivityController<HrGrapherActivity> first = Host.launch();
        // With no data source saved, tapping power opens the settings screen instead of starting
        // collection.
        Host.tap(first.get(), R.id.action_power);
        Intent settings = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(HrPreferenceActivity.class.getName(), settings.getComponent().getClassName());

        HrPreferenceActivity preferences = Robolectric.buildActivity(HrPreferenceActivity.class, settings).setup().get();
        // Host.choose calls the change listeners directly, passing a String for the source and a
        // Boolean for keep-screen-on, as their casts require.
        Host.choose(preferences.findPreference("PREF_DATA_SOURCE"), "2");
        Host.choose(preferences.findPreference("PREF_KEEP_SCREEN_ON"), true);
        // Changing the source stops the collector service and leaves the status at Off.
        assertEquals(HrCollectorService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Off", Host.status(first.get()).getText().toString());
        first.pause().stop().destroy();

        HrGrapherActivity second = Host.launch().get();
        // The second launch must apply the saved keep-screen-on flag to its window.
        assertNotEquals(0, second.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Host.tap(second, R.id.action_power);
        // With source 2 saved, power now opens the Google Fit picker.
        assertEquals(HrGoogleFitActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void powerOffStopsTheCollectorAndShowsOff()
    {
        Host host = new Host(true);
        HrGrapherActivity activity = Host.launch(1).get();
        Host.tap(activity, R.id.action_power);
        // The power item is checked while collecting.
        assertTrue(Host.menu(activity).getItem(0).isChecked());

        Host.tap(activity, R.id.action_power);
        assertEquals(HrCollectorService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Off", Host.status(activity).getText().toString());
        assertEquals(Color.RED, Host.status(activity).getCurrentTextColor());
        assertFalse(Host.menu(activity).getItem(0).isChecked());

        // Android then destroys the stopped service, which ends the sensor connection.
        host.collector.onDestroy();
        // After the collector is destroyed, a reading from the plugin must add nothing to the
        // chart.
        host.antPlugin.sendHeartRate(90);
        Host.idle();
        assertEquals(0, activity.heartRateSeries.getItemCount());
    }

    @Test
    public void relaunchRestartsCollectionAndReplaysTheHistory()
    {
        Host host = new Host(true);
        ActivityController<HrGrapherActivity> first = Host.launch(1);
        Host.tap(first.get(), R.id.action_power);
        // The two readings reach the collector, and the first screen is destroyed without powering
        // off, so the collector keeps the session.
        host.antPlugin.sendHeartRate(80);
        host.antPlugin.sendHeartRate(95);
        Host.idle();
        first.pause().stop().destroy();

        HrGrapherActivity second = Host.launch().get();
        // The relaunched screen redraws both kept readings.
        assertEquals(2, second.heartRateSeries.getItemCount());
        assertEquals(95, second.heartRateSeries.getY(1), 0);
        // The expected 70 is 10 below the lowest reading, 80.
        assertEquals(70, second.renderer.getYAxisMin(), 0);
        assertFalse(second.renderer.isMaxYSet());
        assertEquals(1, second.renderer.getXAxisMax(), 0);
    }

    @Test
    public void aReadingOnThePluginThreadWaitsForTheHistoryCopy() throws InterruptedException
    {
        Host host = new Host(true);
        Host.tap(Host.launch(1).get(), R.id.action_power);
        // recordSample runs on its own thread, as readings from the plugin do.
        Thread plugin = new Thread(() -> host.collector.recordSample(80, 0));
        // As attachSession does for a reopened screen.
        synchronized (host.collector.session.samples)
        {
            // While the test holds the samples monitor, the thread is still alive after 300 ms,
            // which shows that recordSample locks the same list.
            plugin.start();
            plugin.join(300);
            assertTrue(plugin.isAlive());
        }
        // Once the lock is released, the reading is recorded, giving one sample.
        plugin.join();
        assertEquals(1, host.collector.session.samples.size());
    }
}
