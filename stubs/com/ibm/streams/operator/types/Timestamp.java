package com.ibm.streams.operator.types;

/**
 * Stand-in for the stream runtime's timestamp type: a point in time, to the nanosecond.
 */
public class Timestamp
{
    private final java.sql.Timestamp time;

    private Timestamp(java.sql.Timestamp time)
    {
        this.time = (java.sql.Timestamp) time.clone();
    }

    public static Timestamp getTimestamp(java.sql.Timestamp time)
    {
        return new Timestamp(time);
    }

    public long getTime()
    {
        return time.getTime();
    }

    public java.sql.Timestamp getSQLTimestamp()
    {
        return (java.sql.Timestamp) time.clone();
    }

    @Override
    public String toString()
    {
        return time.toInstant().toString();
    }
}
