/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness.data;

public final class DataType
{
    public static final DataType TYPE_HEART_RATE_BPM = new DataType();

    private DataType()
    {
    }
}
