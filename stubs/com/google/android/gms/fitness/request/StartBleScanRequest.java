/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

public final class StartBleScanRequest
{
    private final BleScanCallback callback;

    private StartBleScanRequest(BleScanCallback callback)
    {
        this.callback = callback;
    }

    public BleScanCallback getBleScanCallback()
    {
        return callback;
    }

    /**
     * The data types are accepted; the stand-in's BLE devices are all heart-rate sensors.
     */
    public static class Builder
    {
        private BleScanCallback callback;

        public Builder setDataTypes(DataType... dataTypes)
        {
            return this;
        }

        public Builder setBleScanCallback(BleScanCallback callback)
        {
            this.callback = callback;
            return this;
        }

        public StartBleScanRequest build()
        {
            return new StartBleScanRequest(callback);
        }
    }
}
