/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness.data;

/**
 * One reading of a source, holding a single field.
 */
public final class DataPoint
{
    private final DataSource dataSource;
    private final Field field;
    private final Value value;

    /**
     * Driver: a reading of the source's field.
     */
    public DataPoint(DataSource dataSource, Field field, float value)
    {
        this.dataSource = dataSource;
        this.field = field;
        this.value = new Value(value);
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    public Value getValue(Field field)
    {
        if (field != this.field)
        {
            throw new IllegalArgumentException("No field " + field + " in this point");
        }
        return value;
    }
}
