/*
 * A cache entry holding column values by name under a CacheDataId, which stays null until setId or
 * setIdPair runs.
 */
package com.ibm.iss.trans.vap.cache.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One cache entry: named values under an id.
 */
public class CacheData
{
    private CacheDataId id;
    /**
     * LinkedHashMap keeps the order in which values were put, so toString lists them in that
     * order.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void putValue(String name, Object value)
    {
        values.put(name, value);
    }

    public Object getValue(String name)
    {
        return values.get(name);
    }

    public void setId(String id)
    {
        this.id = new CacheDataId(id, null);
    }

    public void setIdPair(String id, String pairId)
    {
        this.id = new CacheDataId(id, pairId);
    }

    public CacheDataId getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return id + " " + values;
    }
}
