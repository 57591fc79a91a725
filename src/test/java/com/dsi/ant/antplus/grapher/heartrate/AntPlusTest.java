/*
 * Exercises the ANT+ data source under Robolectric. powerOn builds a Host with the plugin package
 * present or absent and a search result, launches the main screen with source 1 saved, and taps
 * power. readings then feeds heart rates through the plugin service and drains the main looper.
 * The tests check toasts, status text and colour, the chart series and y axis, the
 * missing-dependency dialog, and how channel states are shown.
 */
package com.dsi.ant.antplus.grapher.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import status.ChannelState;
import status.ResultCode;

@RunWith(RobolectricTestRunner.class)
public class AntPlusTest
{
    private Host host;
    private ActivityController<HrGrapherActivity> screen;

    /**
     * A new Host is created before the launch, so the services are registered and the plugin
     * package is installed before the activity binds.
     */
    private HrGrapherActivity powerOn(boolean pluginInstalled, ResultCode searchResult)
    {
        host = new Host(pluginInstalled);
        host.antPlugin.searchResult = searchResult;
        // Launching with 1 saves ANT+ as the data source before the activity starts, so the power
        // tap starts an ANT+ search.
        screen = Host.launch(1);
        Host.tap(screen.get(), R.id.action_power);
        return screen.get();
    }

    private void readings(int... bpms)
    {
        for (int bpm : bpms)
        {
            host.antPlugin.sendHeartRate(bpm);
        }
        // One idle after all readings is enough, because the plugin's replies queue on the main
        // looper and are handled only when it runs.
        Host.idle();
    }

    @Test
    public void plotsLiveHeartRateAndShowsChannelStates()
    {
        HrGrapherActivity activity = powerOn(true, ResultCode.SUCCESS);
        assertEquals("Connected to Heart Rate Sensor", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(host.collector).getLastForegroundNotification());

        readings(72, 80);
        assertEquals("80 BPM", Host.status(activity).getText().toString());
        assertEquals(2, activity.heartRateSeries.getItemCount());
        assertEquals(72, activity.heartRateSeries.getY(0), 0);
        // The expected minimum of 62 is 10 below the lowest reading, 72.
        assertEquals(62, activity.renderer.getYAxisMin(), 0);
        readings(50);
        // After a reading of 50, the y-axis minimum is expected to be unset rather than fixed.
        assertFalse(activity.renderer.isMinYSet());

        // A channel state reported after connecting replaces the BPM with the state's name.
        host.antPlugin.sendState(ChannelState.SEARCHING);
        Host.idle();
        assertEquals("SEARCHING", Host.status(activity).getText().toString());
    }

    @Test
    public void zeroWarningShowsSurvivesRecreationAndHidesOnLiveData()
    {
        powerOn(true, ResultCode.SUCCESS);
        // A reading of 0 should show the red warning and drop the y-axis minimum to 0.
        readings(0);
        TextView warning = screen.get().findViewById(R.id.textView_ZeroDetectedMessage);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(Color.RED, warning.getCurrentTextColor());
        assertEquals(0, screen.get().renderer.getYAxisMin(), 0);

        // Recreating the activity must keep the warning visible, so the view is looked up again on
        // the new instance.
        screen.recreate();
        Host.idle();
        warning = screen.get().findViewById(R.id.textView_ZeroDetectedMessage);
        assertEquals(View.VISIBLE, warning.getVisibility());

        // The next nonzero reading should hide the warning on the recreated screen.
        readings(75);
        assertEquals(View.INVISIBLE, warning.getVisibility());
    }

    @Test
    public void noAdapterShowsToastAndError()
    {
        HrGrapherActivity activity = powerOn(true, ResultCode.ADAPTER_NOT_DETECTED);
        // Only the start of the toast is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ANT Adapter Not Available"));
        assertEquals("Error", Host.status(activity).getText().toString());
    }

    @Test
    public void missingPluginOffersTheStore()
    {
        // With the package absent, PluginSearch.start never binds and reports
        // DEPENDENCY_NOT_INSTALLED, so the SUCCESS passed here is never used. The dialog names the
        // plugin by its printable name.
        HrGrapherActivity activity = powerOn(false, ResultCode.SUCCESS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Missing Dependency", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("ANT+ Plugin: Heart Rate"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The positive button should open the store page for the plugin package.
        assertEquals(Uri.parse("market://details?id=com.dsi.ant.plugins.antplus"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void deadChannelShowsErrorAndUserCancelShowsOff()
    {
        HrGrapherActivity activity = powerOn(true, ResultCode.SUCCESS);
        // A DEAD channel should show a red "Error".
        host.antPlugin.sendState(ChannelState.DEAD);
        Host.idle();
        assertEquals("Error", Host.status(activity).getText().toString());
        assertEquals(Color.RED, Host.status(activity).getCurrentTextColor());

        // This second powerOn replaces both the Host and the activity within the same test.
        activity = powerOn(true, ResultCode.USER_CANCELLED);
        assertEquals("Off", Host.status(activity).getText().toString());
    }
}
