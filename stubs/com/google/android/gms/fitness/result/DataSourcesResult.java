/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSource;

import java.util.List;

public final class DataSourcesResult
{
    private final List<DataSource> dataSources;

    public DataSourcesResult(List<DataSource> dataSources)
    {
        this.dataSources = dataSources;
    }

    public List<DataSource> getDataSources()
    {
        return dataSources;
    }
}
