/*
 * Persists vehicle detections, observed and estimated passing times, cached locations and speeds
 * through TRANSMODEL stored procedures, leaving the database work to AbstractDAO. Single-procedure
 * writes name their procedure and hand the whole tuple to persistSimpleData. Forecast writes go
 * through persistComplexData with two handlers. The init handler's procedure supplies a key from
 * its first result row. The master-slave handler names a master procedure, its attributes and one
 * detail procedure mapped to the attribute name eta. The cache variants use two-column keys packed
 * in Object arrays in place of a single value.
 */
package com.ibm.iss.trans.vap.dao;

import com.ibm.iss.trans.vap.db.DBOperator;
import com.ibm.streams.operator.Tuple;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VehicleJourney extends AbstractDAO
{
    public VehicleJourney(DBOperator op)
    {
        super(op);
    }

    /**
     * Sends the whole tuple to TRANSMODEL.PutVehicleDetecting in one persistSimpleData call;
     * nothing is returned.
     */
    public void persistVehicleActivity(Tuple tuple)
    {
        String SPName = "TRANSMODEL.PutVehicleDetecting"; CallableStatement cs = null;
        this.persistSimpleData(SPName, tuple, cs);
            
        try
        {
            if (cs != null) cs.close();
        }
        catch (Exception ex)
        {}
    }
    
    public void persistProjectedVehicleActivity(Tuple tuple)
    {
        String SPName = "TRANSMODEL.PutObservedPassingTime"; CallableStatement cs = null;
        this.persistSimpleData(SPName, tuple, cs);
            
        try
        {
            if (cs != null) cs.close();
        }
        catch (Exception ex)
        {}
    }
    
    public void persistProjectedVehicleActivityCache(Tuple tuple)
    {
        String SPName = "TRANSMODEL.PutVPCachedVehicleLocation"; CallableStatement cs = null;
        this.persistSimpleData(SPName, tuple, cs);
            
        try
        {
            if (cs != null) cs.close();
        }
        catch (Exception ex)
        {}
    }
    
    /**
     * Static and stateless, shared by every VehicleJourney; persistForecast passes it only when
     * the operator's _persist flag is set.
     */
    private static MasterSlaveHandler _forecastMasterSlaveHandler = new MasterSlaveHandler()
    {
        @Override
        public String getMasterSpName()
        {
            return "TRANSMODEL.PutEstimatedPassingTime";
        }

        @Override
        public List<String> getMasterAttributeNames()
        {
            List<String> list = new LinkedList<String>();
            list.add("offset");
            list.add("time");
            list.add("forecastTime");
            return list;
        }

        @Override
        public Map<String, Object> getMasterKeyValue(ResultSet masterRS)
                throws Exception
        {
            // Takes column 1 of the master procedure's result as the key for the one detail
            // procedure named in getSlaveMetadata.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TRANSMODEL.PutEstimatedPassingTimeDetail", masterRS.getObject(1));
            return map;
        }

        @Override
        public Map<String, String> getSlaveMetadata()
        {
            Map<String, String> meta = new HashMap<String, String>();
            meta.put("TRANSMODEL.PutEstimatedPassingTimeDetail", "eta");
            return meta;
        }
        
    };
    
    /**
     * getInitKeyValue advances initRS with next(), so it must receive a result set that is still
     * before its first row; only the first row is read.
     */
    private static InitHandler _forecastInitHandler = new InitHandler()
    {
        @Override
        public String getInitSpName()
        {
            return "TRANSMODEL.GetMonitoredVehicleJourney";
        }

        @Override
        public List<String> getInitAttributeNames()
        {
            List<String> list = new LinkedList<String>();
            list.add("datedVehicleJourneyRef");
            list.add("dataFrameRef");
            list.add("vehicle");
            list.add("offset");
            return list;
        }

        @Override
        public Object getInitKeyValue(ResultSet initRS) throws Exception
        {
            if (initRS != null &&
                initRS.next())
            {
                return initRS.getObject(1);
            }
            else
            {
                // A null result set and an empty one both end here, so the call fails with this
                // exception instead of returning a null key.
                throw new Exception("Requried monitoredVehicleJourneyRef is missing!");
            }
        }
        
    };

    /**
     * With no operator, or with _persist not true, the master-slave handler is replaced by null
     * and only the init handler is passed; persistForecastCache has no such check.
     */
    public void persistForecast(Tuple input)
    {
        if (this.getOperator() != null && this.getOperator()._persist == true)
        {
            this.persistComplexData(input, _forecastMasterSlaveHandler, _forecastInitHandler);
        }
        else
        {
            this.persistComplexData(input, null, _forecastInitHandler);
        }
    }
    
    private static MasterSlaveHandler _forecastCacheMasterSlaveHandler = new MasterSlaveHandler()
    {
        @Override
        public String getMasterSpName()
        {
            return "TRANSMODEL.PutVPCachedEstimatedPassingTime";
        }

        @Override
        public List<String> getMasterAttributeNames()
        {
            // Same attribute list as the non-cache master handler.
            List<String> list = new LinkedList<String>();
            list.add("offset");
            list.add("time");
            list.add("forecastTime");
            return list;
        }

        @Override
        public Map<String, Object> getMasterKeyValue(ResultSet masterRS)
                throws Exception
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // Packs columns 1 and 2 of the master result into one Object array as a composite key,
            // where the non-cache handler uses a single value.
            map.put("TRANSMODEL.PutVPCachedEstimatedPassingTimeDetail", new Object[]{masterRS.getObject(1), masterRS.getObject(2)});
            return map;
        }

        @Override
        public Map<String, String> getSlaveMetadata()
        {
            Map<String, String> meta = new HashMap<String, String>();
            meta.put("TRANSMODEL.PutVPCachedEstimatedPassingTimeDetail", "eta");
            return meta;
        }
        
    };
    
    private static InitHandler _forecastCacheInitHandler = new InitHandler()
    {
        @Override
        public String getInitSpName()
        {
            return "TRANSMODEL.InitVPCachedEstimatedPassingTime";
        }

        @Override
        public List<String> getInitAttributeNames()
        {
            List<String> list = new LinkedList<String>();
            list.add("datedVehicleJourneyRef");
            list.add("dataFrameRef");
            list.add("vehicle");
            list.add("offset");
            return list;
        }

        @Override
        public Object getInitKeyValue(ResultSet initRS) throws Exception
        {
            // Returns columns 1 and 2 of the first row as a two-element array; the error below
            // names both values.
            if (initRS != null &&
                initRS.next())
            {
                return new Object[]{initRS.getObject(1), initRS.getObject(2)};
            }
            else
            {
                throw new Exception("Requried datedVehicleJourneyInternalRef and vehicleInternalRef are missing!");
            }
        }
         
    };
    
    /**
     * Always passes the cache master-slave handler, whatever the operator's _persist flag.
     */
    public void persistForecastCache(Tuple input)
    {
        this.persistComplexData(input, _forecastCacheMasterSlaveHandler, _forecastCacheInitHandler);
    }
    
    public void persistVehicleSpeed(Tuple tuple)
    {
        String SPName = "TRANSMODEL.PutVehicleSpeed"; CallableStatement cs = null;
        this.persistSimpleData(SPName, tuple, cs);
            
        try
        {
            if (cs != null) cs.close();
        }
        catch (Exception ex)
        {}
    }
}
