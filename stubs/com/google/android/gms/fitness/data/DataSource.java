/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness.data;

public final class DataSource
{
    public static final int TYPE_RAW = 0;

    private final DataType dataType;
    private final String name;
    private final String streamName;

    /**
     * Driver: a source of the device's, such as a sensor; ANT+ sensors' stream names start with
     * "AntPlus".
     */
    public DataSource(DataType dataType, String name, String streamName)
    {
        this.dataType = dataType;
        this.name = name;
        this.streamName = streamName;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public String getName()
    {
        return name;
    }

    public String getStreamName()
    {
        return streamName;
    }
}
