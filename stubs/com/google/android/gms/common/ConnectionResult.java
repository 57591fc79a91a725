/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult
{
    private final int errorCode;
    private final PendingIntent resolution;

    /**
     * Driver: a failed connection; the resolution, if any, starts what the user must do about it.
     */
    public ConnectionResult(int errorCode, PendingIntent resolution)
    {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public boolean hasResolution()
    {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
