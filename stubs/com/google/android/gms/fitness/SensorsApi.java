/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SensorsApi
{
    private final ArrayList<DataSource> dataSources = new ArrayList<>();
    private final LinkedHashMap<OnDataPointListener, DataSource> listeners = new LinkedHashMap<>();

    /**
     * Driver: a source that the device offers from now on.
     */
    public void addDataSource(DataSource dataSource)
    {
        dataSources.add(dataSource);
    }

    /**
     * Driver: a reading of the point's source, handed to each listener registered for it.
     */
    public void deliver(DataPoint dataPoint)
    {
        for (Map.Entry<OnDataPointListener, DataSource> entry : new ArrayList<>(listeners.entrySet()))
        {
            if (entry.getValue() == dataPoint.getDataSource())
            {
                entry.getKey().onDataPoint(dataPoint);
            }
        }
    }

    public PendingResult<DataSourcesResult> findDataSources(GoogleApiClient client, DataSourcesRequest request)
    {
        ArrayList<DataSource> found = new ArrayList<>();
        for (DataSource dataSource : dataSources)
        {
            if (request.getDataTypes().contains(dataSource.getDataType()))
            {
                found.add(dataSource);
            }
        }
        return new PendingResult<>(new DataSourcesResult(found));
    }

    public PendingResult<Status> add(GoogleApiClient client, SensorRequest request, OnDataPointListener listener)
    {
        listeners.put(listener, request.getDataSource());
        return new PendingResult<>(new Status(Status.CODE_SUCCESS));
    }

    public PendingResult<Status> remove(GoogleApiClient client, OnDataPointListener listener)
    {
        boolean removed = listeners.remove(listener) != null;
        return new PendingResult<>(new Status(removed ? Status.CODE_SUCCESS : Status.CODE_ERROR));
    }
}
