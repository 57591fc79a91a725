/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.fitness.data;

public final class Field
{
    public static final Field FIELD_BPM = new Field("bpm");

    private final String name;

    private Field(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
