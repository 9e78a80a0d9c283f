/*
 * Holds one estimate as fixed values: every field is final, set only by the constructor and
 * returned as stored by its getter. VehicleEstimateDBStore.save takes lists of these, as Example
 * and the store's test build them.
 */
package com.ibm.iit.ita.datareceiver;

import java.sql.Timestamp;

/**
 * A vehicle's estimated arrival and departure at one stop of its journey.
 */
public class VehicleEstimateVO
{
    /**
     * Numeric refs; after save the vehicle and stop refs are read back from the VEHICLEREF and
     * STOPREF columns of the estimate table, as the store's test does.
     */
    private final long vehicleRef;
    private final long datedVehicleJourneyRef;
    private final long stopRef;
    /**
     * The stop's position on the journey; the store's test sets it equal to the stop ref.
     */
    private final int order;
    private final Timestamp estimatedArrivalTime;
    private final Timestamp estimatedDepartureTime;
    /**
     * Kept as given; when two estimates name one vehicle and stop, the store's test expects the
     * confidence of the later arrival to remain.
     */
    private final double confidence;
    private final Timestamp recordAtTime;

    public VehicleEstimateVO(long vehicleRef, long datedVehicleJourneyRef, long stopRef, int order,
            Timestamp estimatedArrivalTime, Timestamp estimatedDepartureTime, double confidence, Timestamp recordAtTime)
    {
        this.vehicleRef = vehicleRef;
        this.datedVehicleJourneyRef = datedVehicleJourneyRef;
        this.stopRef = stopRef;
        this.order = order;
        this.estimatedArrivalTime = estimatedArrivalTime;
        this.estimatedDepartureTime = estimatedDepartureTime;
        this.confidence = confidence;
        this.recordAtTime = recordAtTime;
    }

    public long getVehicleRef()
    {
        return vehicleRef;
    }

    public long getDatedVehicleJourneyRef()
    {
        return datedVehicleJourneyRef;
    }

    public long getStopRef()
    {
        return stopRef;
    }

    public int getOrder()
    {
        return order;
    }

    public Timestamp getEstimatedArrivalTime()
    {
        return estimatedArrivalTime;
    }

    public Timestamp getEstimatedDepartureTime()
    {
        return estimatedDepartureTime;
    }

    public double getConfidence()
    {
        return confidence;
    }

    public Timestamp getRecordAtTime()
    {
        return recordAtTime;
    }

    @Override
    public String toString()
    {
        // Names every field with its value, for logging and printing such as the example's output.
        return "VehicleEstimateVO[vehicleRef=" + vehicleRef + ", datedVehicleJourneyRef=" + datedVehicleJourneyRef
                + ", stopRef=" + stopRef + ", order=" + order + ", estimatedArrivalTime=" + estimatedArrivalTime
                + ", estimatedDepartureTime=" + estimatedDepartureTime + ", confidence=" + confidence
                + ", recordAtTime=" + recordAtTime + "]";
    }
}
