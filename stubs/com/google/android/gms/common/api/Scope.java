/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.common.api;

/**
 * An authorization scope; the stand-in's sign-in is the driver's connectionFailure alone.
 */
public final class Scope
{
    public Scope(String scopeUri)
    {
    }
}
