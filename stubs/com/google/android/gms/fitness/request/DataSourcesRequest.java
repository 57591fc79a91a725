/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.Arrays;
import java.util.List;

public final class DataSourcesRequest
{
    private final List<DataType> dataTypes;

    private DataSourcesRequest(List<DataType> dataTypes)
    {
        this.dataTypes = dataTypes;
    }

    public List<DataType> getDataTypes()
    {
        return dataTypes;
    }

    /**
     * The source types (raw or derived) are accepted; the stand-in's sources are all raw.
     */
    public static class Builder
    {
        private List<DataType> dataTypes = Arrays.asList();

        public Builder setDataTypes(DataType... dataTypes)
        {
            this.dataTypes = Arrays.asList(dataTypes);
            return this;
        }

        public Builder setDataSourceTypes(int... sourceTypes)
        {
            return this;
        }

        public DataSourcesRequest build()
        {
            return new DataSourcesRequest(dataTypes);
        }
    }
}
