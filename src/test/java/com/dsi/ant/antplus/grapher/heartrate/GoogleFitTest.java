/*
 * Exercises the Google Fit data source. Each test launches the main screen with source 2 and taps
 * power, then drives the HrGoogleFitActivity picker that the collector starts. Fitness.SensorsApi,
 * Fitness.BleApi and GoogleApiClient.connectionFailure are static. Each new Host resets them, so a
 * test sets them after creating its Host and before openPicker. The tests cover source listing and
 * plotting, BLE device claiming and scanning, the back key, sign-in, enabling Bluetooth, and the
 * connection-failure dialog.
 */
package com.dsi.ant.antplus.grapher.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitTest
{
    /**
     * An ANT+ source with a device name. Unlike the generic one in the first test, it is expected
     * to get a row.
     */
    private final DataSource antStrap = new DataSource(DataType.TYPE_HEART_RATE_BPM, "HRM 4711", "AntPlus:heart_rate");
    private final DataSource bleStrap = new DataSource(DataType.TYPE_HEART_RATE_BPM, "Polar H7", "ble:heart_rate");
    /**
     * The BLE device in range carries the same name as bleStrap.
     */
    private final BleDevice bleStrapDevice = new BleDevice("00:22:D0:11:22:33", "Polar H7");
    private Host host;
    private HrGrapherActivity screen;

    /** Powers the main screen on with Google Fit and opens the picker that the collector starts. */
    private ActivityController<HrGoogleFitActivity> openPicker()
    {
        // The caller must already have created host, because openPicker reads host.app below.
        screen = Host.launch(2).get();
        Host.tap(screen, R.id.action_power);
        // The collector starts the picker, so its intent is recorded on the application rather
        // than on the main screen.
        Intent picker = shadowOf(host.app).getNextStartedActivity();
        // The picker is built from the recorded intent so it receives whatever extras the
        // collector put there.
        ActivityController<HrGoogleFitActivity> controller = Robolectric.buildActivity(HrGoogleFitActivity.class, picker).setup();
        Host.idle();
        return controller;
    }

    /** Play services needs the user to sign in before it connects. */
    private static void requireSignIn()
    {
        // The failure carries a PendingIntent, so the picker can resolve it through an intent
        // sender. FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        GoogleApiClient.connectionFailure = new ConnectionResult(4, PendingIntent.getActivity(
                RuntimeEnvironment.getApplication(), 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE));
    }

    /** A device with Bluetooth LE, and the strap in its range. */
    private void hostWithBleStrap()
    {
        // Bluetooth LE is declared before the Host is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        host = new Host(true);
        // The device is added after new Host because the constructor replaces Fitness.BleApi.
        Fitness.BleApi.devicesInRange.add(bleStrapDevice);
    }

    private String status()
    {
        return Host.status(screen).getText().toString();
    }

    @Test
    public void listsSourcesOnceAndPlotsTheChosenOne()
    {
        host = new Host(true);
        // A generic ANT+ source gets no row, so it must not shift the rows' sources.
        Fitness.SensorsApi.addDataSource(new DataSource(DataType.TYPE_HEART_RATE_BPM, "Generic ANT+ Sensor 2", "AntPlus:heart_rate"));
        Fitness.SensorsApi.addDataSource(antStrap);
        Fitness.SensorsApi.addDataSource(bleStrap);
        HrGoogleFitActivity picker = openPicker().get();
        assertNotNull(shadowOf(host.collector).getLastForegroundNotification());

        // This advances the main looper's clock by two seconds, so tasks posted with a delay up to
        // then also run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ListView list = picker.findViewById(R.id.listView_FoundDevices);
        // The two rows are antStrap and bleStrap; the generic ANT+ source is skipped.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Polar H7", list.getAdapter().getItem(1));

        // Choosing row 1 selects bleStrap, which must also finish the picker.
        shadowOf(list).performItemClick(1);
        Host.idle();
        assertTrue(picker.isFinishing());
        // The reading of 99 comes from the source that was not chosen, so only the two bleStrap
        // points, 65 and 70, are plotted.
        Fitness.SensorsApi.deliver(new DataPoint(antStrap, Field.FIELD_BPM, 99));
        Fitness.SensorsApi.deliver(new DataPoint(bleStrap, Field.FIELD_BPM, 65));
        Fitness.SensorsApi.deliver(new DataPoint(bleStrap, Field.FIELD_BPM, 70));
        Host.idle();
        assertEquals("70 BPM", status());
        assertEquals(2, screen.heartRateSeries.getItemCount());
    }

    @Test
    public void choosingASourceReleasesTheOtherDevicesAndStopsTheScan()
    {
        hostWithBleStrap();
        BleDevice other = new BleDevice("00:22:D0:44:55:66", "TICKR");
        Fitness.BleApi.devicesInRange.add(other);
        Fitness.SensorsApi.addDataSource(bleStrap);
        HrGoogleFitActivity picker = openPicker().get();
        // While the picker scans, every device in range is claimed, including ones the user may
        // not pick.
        assertTrue(Fitness.BleApi.isClaimed(other));

        // Row 0 is the only source, bleStrap.
        shadowOf((ListView) picker.findViewById(R.id.listView_FoundDevices)).performItemClick(0);
        Host.idle();
        assertTrue(Fitness.BleApi.isClaimed(bleStrapDevice));
        assertFalse(Fitness.BleApi.isClaimed(other));
        assertFalse(Fitness.BleApi.isScanning());
    }

    @Test
    public void backInThePickerPowersOff()
    {
        host = new Host(true);
        HrGoogleFitActivity picker = openPicker().get();
        // Back in the picker should power the main screen off.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
        assertEquals("Off", status());
    }

    @Test
    public void backAfterTheMainScreenLeftKeepsTheSession()
    {
        host = new Host(true);
        HrGoogleFitActivity picker = openPicker().get();
        // Android unbinds the collector's last client, as when the main screen closes.
        host.collector.onUnbind(null);
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
        // With no client bound, back in the picker must leave the collector's session in place.
        assertNotNull(host.collector.session);
    }

    @Test
    public void signInStartsOnceAndAnApprovedOneConnects()
    {
        host = new Host(true);
        Fitness.SensorsApi.addDataSource(bleStrap);
        requireSignIn();
        ActivityController<HrGoogleFitActivity> controller = openPicker();
        ShadowActivity.IntentSenderRequest signIn = shadowOf(controller.get()).getLastIntentSenderRequest();
        // Sign-in is started with request code 1000.
        assertEquals(1000, signIn.requestCode);

        // Cycling the picker through stop and restart must not start a second sign-in, so the last
        // request is still the same object.
        controller.pause().stop().restart().start().resume();
        Host.idle();
        assertSame(signIn, shadowOf(controller.get()).getLastIntentSenderRequest());

        // The failure is cleared before the result arrives, so the reconnect that follows succeeds
        // and lists the single source.
        GoogleApiClient.connectionFailure = null;
        controller.get().onActivityResult(1000, Activity.RESULT_OK, null);
        Host.idle();
        assertEquals(1, ((ListView) controller.get().findViewById(R.id.listView_FoundDevices)).getAdapter().getCount());
    }

    @Test
    public void declinedSignInPowersOff()
    {
        host = new Host(true);
        requireSignIn();
        HrGoogleFitActivity picker = openPicker().get();
        // A cancelled sign-in should power off and close the picker.
        picker.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals("Off", status());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenScans()
    {
        hostWithBleStrap();
        // Bluetooth is set off before the picker opens, so the picker asks to enable it instead of
        // scanning.
        Fitness.BleApi.bluetoothEnabled = false;
        HrGoogleFitActivity picker = openPicker().get();
        ShadowActivity.IntentForResult enable = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(1001, enable.requestCode);

        // Bluetooth is turned on before the result is delivered, so the scan that follows finds
        // and claims the strap.
        Fitness.BleApi.bluetoothEnabled = true;
        picker.onActivityResult(1001, Activity.RESULT_OK, null);
        Host.idle();
        assertTrue(Fitness.BleApi.isClaimed(bleStrapDevice));
    }

    @Test
    public void connectionFailureDialogCancelTearsDown()
    {
        host = new Host(true);
        // This failure has no PendingIntent, so the picker shows a dialog instead.
        GoogleApiClient.connectionFailure = new ConnectionResult(2, null);
        HrGoogleFitActivity picker = openPicker().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Cancelling that dialog should power off and close the picker.
        dialog.cancel();
        Host.idle();
        assertEquals("Off", status());
        assertTrue(picker.isFinishing());
    }
}
