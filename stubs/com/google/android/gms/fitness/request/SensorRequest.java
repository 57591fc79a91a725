/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class SensorRequest
{
    private final DataSource dataSource;

    private SensorRequest(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * The data type and the sampling rate are accepted; the source's readings arrive as the
     * driver hands them in.
     */
    public static class Builder
    {
        private DataSource dataSource;

        public Builder setDataSource(DataSource dataSource)
        {
            this.dataSource = dataSource;
            return this;
        }

        public Builder setDataType(DataType dataType)
        {
            return this;
        }

        public Builder setSamplingRate(long interval, TimeUnit unit)
        {
            return this;
        }

        public SensorRequest build()
        {
            return new SensorRequest(dataSource);
        }
    }
}
