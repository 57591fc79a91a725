/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness;

public final class FitnessStatusCodes
{
    /**
     * Status code of a scan asked for while Bluetooth is off.
     */
    public static final int DISABLED_BLUETOOTH = 5014;
}
