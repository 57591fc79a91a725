/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.common.api;

/**
 * An API of Play services that a client is built with.
 */
public final class Api
{
}
