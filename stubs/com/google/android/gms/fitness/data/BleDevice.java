/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness.data;

public final class BleDevice
{
    private final String address;
    private final String name;

    /**
     * Driver: a BLE sensor of the device's surroundings.
     */
    public BleDevice(String address, String name)
    {
        this.address = address;
        this.name = name;
    }

    public String getAddress()
    {
        return address;
    }

    public String getName()
    {
        return name;
    }
}
