/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.common.api;

public final class Status
{
    /**
     * Codes of 0 and below are successes; 13 is a plain error.
     */
    public static final int CODE_SUCCESS = 0, CODE_ERROR = 13;

    private final int statusCode;

    public Status(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public boolean isSuccess()
    {
        return statusCode <= 0;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
