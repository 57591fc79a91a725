/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R>
{
    private final R result;

    public PendingResult(R result)
    {
        this.result = result;
    }

    /**
     * The result reaches the callback on the main thread, after the call that asked for it.
     */
    public void setResultCallback(final ResultCallback<R> callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
