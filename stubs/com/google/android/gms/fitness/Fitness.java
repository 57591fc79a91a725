/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness
{
    public static final Api SENSORS_API = new Api();
    public static final Api BLE_API = new Api();

    /**
     * Driver: each run may put in new ones, for a device with no sources, listeners or claims.
     */
    public static SensorsApi SensorsApi = new SensorsApi();
    public static BleApi BleApi = new BleApi();
}
