/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.request.BleScanCallback;
import com.google.android.gms.fitness.request.StartBleScanRequest;

import java.util.ArrayList;

public class BleApi
{
    /**
     * Driver: whether the device's Bluetooth is on, and the BLE sensors in its range.
     */
    public boolean bluetoothEnabled = true;
    public final ArrayList<BleDevice> devicesInRange = new ArrayList<>();

    private final ArrayList<BleDevice> claimedDevices = new ArrayList<>();
    private final ArrayList<BleScanCallback> scans = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Driver: whether the app holds a claim on the device.
     */
    public boolean isClaimed(BleDevice device)
    {
        return claimedDevices.contains(device);
    }

    /**
     * Driver: whether a scan runs.
     */
    public boolean isScanning()
    {
        return !scans.isEmpty();
    }

    /**
     * Each device in range is reported to the request's callback, on the main thread. The scan
     * runs until it is stopped with that callback.
     */
    public PendingResult<Status> startBleScan(GoogleApiClient client, StartBleScanRequest request)
    {
        if (!bluetoothEnabled)
        {
            return new PendingResult<>(new Status(FitnessStatusCodes.DISABLED_BLUETOOTH));
        }
        final BleScanCallback callback = request.getBleScanCallback();
        scans.add(callback);
        for (final BleDevice device : new ArrayList<>(devicesInRange))
        {
            handler.post(() -> callback.onDeviceFound(device));
        }
        return new PendingResult<>(new Status(Status.CODE_SUCCESS));
    }

    public PendingResult<Status> stopBleScan(GoogleApiClient client, final BleScanCallback callback)
    {
        if (!scans.remove(callback))
        {
            return new PendingResult<>(new Status(Status.CODE_ERROR));
        }
        handler.post(callback::onScanStopped);
        return new PendingResult<>(new Status(Status.CODE_SUCCESS));
    }

    public PendingResult<Status> claimBleDevice(GoogleApiClient client, BleDevice device)
    {
        if (!claimedDevices.contains(device))
        {
            claimedDevices.add(device);
        }
        return new PendingResult<>(new Status(Status.CODE_SUCCESS));
    }

    public PendingResult<Status> unclaimBleDevice(GoogleApiClient client, BleDevice device)
    {
        boolean removed = claimedDevices.remove(device);
        return new PendingResult<>(new Status(removed ? Status.CODE_SUCCESS : Status.CODE_ERROR));
    }
}
