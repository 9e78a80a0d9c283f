package com.ibm.iss.trans.vap.cache.data;

/**
 * The ids that a single cache look-up asks for; each is null when not given.
 */
public class CacheQueryParameters
{
    private final CacheDataId dvjId;
    private final CacheDataId stopId;
    private final CacheDataId vehicleId;

    public CacheQueryParameters(CacheDataId dvjId, CacheDataId stopId, CacheDataId vehicleId)
    {
        this.dvjId = dvjId;
        this.stopId = stopId;
        this.vehicleId = vehicleId;
    }

    public CacheDataId getDvjId()
    {
        return dvjId;
    }

    public CacheDataId getStopId()
    {
        return stopId;
    }

    public CacheDataId getVehicleId()
    {
        return vehicleId;
    }
}
