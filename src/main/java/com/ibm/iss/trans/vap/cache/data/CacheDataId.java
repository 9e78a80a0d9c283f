package com.ibm.iss.trans.vap.cache.data;

/**
 * The id of a cache entry: one id, or a pair of ids (e.g. a journey's and a stop's).
 */
public class CacheDataId
{
    private final String id;
    private final String pairId;

    public CacheDataId(String id, String pairId)
    {
        this.id = id;
        this.pairId = pairId;
    }

    public String getId()
    {
        return id;
    }

    public String getPairId()
    {
        return pairId;
    }

    @Override
    public String toString()
    {
        return pairId == null ? id : id + "/" + pairId;
    }
}
