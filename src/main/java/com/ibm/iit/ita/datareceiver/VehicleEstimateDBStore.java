/*
 * Writes batches of vehicle estimates into ioc.ita_current_estimated_time and sets vehicles to
 * IDLE in ioc.target_table_ita_vehicle_location. Each method borrows a connection from the
 * caller's ConnectionPool and hands it back in its finally block. Each method turns auto-commit
 * off and sends its statements as JDBC batches in one transaction, rolling back on SQLException.
 * save replaces a vehicle's estimate rows by deleting them by vehicleRef and then inserting, using
 * processedVehicleStopsPair to drop repeated vehicle and stop pairs.
 */
package com.ibm.iit.ita.datareceiver;

import com.ibm.ioc.logger.ISSLogger;
import com.ibm.iss.trans.vap.db.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps nothing between calls except the trace flag read at construction and the static UTC
 * calendar; every connection and statement is local to one call.
 */
public class VehicleEstimateDBStore
{
    private static final ISSLogger logger = StreamsDataReceiverLogger.getInstance();
    /**
     * Read once when the instance is built, so a later change to the logger's trace level does not
     * change the checks in save.
     */
    private final boolean isTraceEnabled = logger.isTraceEnabled();
    
    /**
     * Passed to every setTimestamp call in save, so the driver writes the timestamps as UTC values
     * instead of using the JVM's default time zone.
     */
    private static Calendar _utcCalendar;
    static
    {
        TimeZone utctz = TimeZone.getTimeZone("UTC");
        _utcCalendar = Calendar.getInstance(utctz);
    }
    
    /**
     * Sets STATUS to 'IDLE' for each objectID in vehicleAtStop in one transaction; the rows stay
     * in the table.
     */
    public void deleteVehicleatLastStop (ArrayList<Long> vehicleAtStop,
            ConnectionPool                pool)
    {
        Connection         conn  = pool.getConnection(null, "vehicleEstimateDBStore.deleteVehicleatLastStop");
        PreparedStatement  pstLocationTable = null;
        PreparedStatement  pstTimeseriesSpatialData = null;
        
        String methodName = "deleteVehicleatLastStop";

        logger.trace(this, methodName, "Call of : deleteVehicleatLastStop vehicleAtStop content: "+vehicleAtStop);
        try
        {
            // With auto-commit off, the whole batch takes effect at commit() or is undone by
            // rollback().
            conn.setAutoCommit(false);

            // UPDATE ioc.target_table_ita_vehicle_location TABLE
            pstLocationTable = conn.prepareStatement(
                    "UPDATE ioc.target_table_ita_vehicle_location set STATUS='IDLE' WHERE objectID = ?");
            // Walks the list from the last element down; each update is independent, so the order
            // only changes the batch order and the trace output.
            for (int index = vehicleAtStop.size() - 1; index >= 0; --index)
            {
            	Long objectId = vehicleAtStop.get(index);
            	
                // setLong unboxes the Long, so a null element throws NullPointerException; the
                // SQLException handler does not catch it, but the finally block still runs.
                pstLocationTable.setLong(1, objectId); 	// back to IDLE
                pstLocationTable.addBatch();

                logger.
                trace(this, methodName, "deleting the following objectIds["+objectId+"] index["+index+"]");
            }


            // A failure here skips commit and goes straight to rollback.
            pstLocationTable.executeBatch();
            conn.commit();
        }
        catch( SQLException ex )
        {
            // Logs and then rolls back; a failed rollback is only logged, and the method returns
            // normally in every case, so the caller gets no error signal.
            try
            {
                logger.exception(this, methodName, ex);
                conn.rollback();
            }
            catch( SQLException e2 )
            {
                logger.exception(this, methodName, e2);
            }
        }
        finally
        {
            try
            {
                if (pstLocationTable != null)
                {
                    pstLocationTable.close();
                    pstLocationTable = null;
                }
                if (pstTimeseriesSpatialData != null)
                {
                    pstTimeseriesSpatialData.close();
                    pstTimeseriesSpatialData = null;
                }
                       
                pool.reclaimConnection(conn, null);
            }
            catch( SQLException e3 )
            {
                logger.exception(this, methodName, e3);
            }
        }
    }
    
    /**
     * Replaces the stored estimates of every vehicle in vehicleEstimates: it deletes all of that
     * vehicle's rows, then inserts one row per distinct vehicle and stop pair, all in one
     * transaction. The list is read from the end, so when two entries share a vehicle and a stop,
     * the one with the higher index is kept.
     */
    public void save (ArrayList<VehicleEstimateVO> vehicleEstimates,
                      ConnectionPool                pool)
    {
        Connection         conn  = pool.getConnection(null, "vehicleEstimateDBStore.save");
        PreparedStatement  pst     = null;
        PreparedStatement  pstmt   = null;
        PreparedStatement  stmt    = null;
        ResultSet          rs      = null;
        
        String methodName = "save";   
        
        // Holds the distinct vehicleRefs already queued for deletion, so each vehicle gets one
        // DELETE; the long is boxed to Long, so contains compares values.
        Collection<Long> vehicleRefs = new ArrayList<Long>();
        
        // Maps each vehicleRef to a raw ArrayList of the stopRefs already queued for insert; it is
        // filled only in the insert loop.
        Map<Long, Object> vehicleStopsPairMap = new HashMap<Long, Object>();
        try
        {
            conn.setAutoCommit(false);		    	
            // DELETE FROM ioc.ita_current_estimated_time
            
            pst = conn.prepareStatement("DELETE FROM ioc.ita_current_estimated_time WHERE vehicleRef = ?");
            for (int index = vehicleEstimates.size() - 1; index >= 0; --index)
            {
                VehicleEstimateVO vehicleEstimate = vehicleEstimates.get(index);
                if(this.isTraceEnabled)
                {
                    logger.trace(this, methodName, vehicleEstimate.toString());
                }

                long vehicleRef = vehicleEstimate.getVehicleRef();  
                // Example: refs 7, 9, 7 queue two DELETEs, one for 7 and one for 9.
                if(!vehicleRefs.contains(vehicleRef))
                {
                
                    pst.setLong(1, vehicleRef);
                    pst.addBatch();
                    vehicleRefs.add(vehicleRef);
                    if(this.isTraceEnabled)
                    {
                        logger.trace(this, methodName, "Deleted estimates in ioc.ita_current_estimated_time table for vehicle:"+vehicleRef);
                    }
                }
            }		                
            // The deletes run before the inserts in the same transaction, so a failed insert batch
            // rolls the deletes back as well.
            pst.executeBatch();
                        
            // INSERT INTO ioc.ita_current_estimated_time TABLE
            pstmt = conn.prepareStatement("INSERT INTO ioc.ita_current_estimated_time (vehicleRef, datedVehicleJourneyRef,  stopRef, order, estimatedArrivalTime, estimatedDepartureTime,  confidence,  recordAtTime) VALUES(?,?,?,?,?,?,?,?)");
            for (int index = vehicleEstimates.size() - 1; index >= 0; --index)
            {
                VehicleEstimateVO vehicleEstimate = vehicleEstimates.get(index);
                long vehicleRef = vehicleEstimate.getVehicleRef();
                long stopRef = vehicleEstimate.getStopRef();
                
                if(this.isTraceEnabled)
                {
                    logger.trace(this, methodName, "inserted estimates in ioc.ita_current_estimated_time table, check if processed. vehicle:"+vehicleRef + ", stop:"+stopRef);
                }
                // Example: entries at indexes 0, 1 and 2 with pairs (5,10), (5,11) and (5,10) are
                // visited as 2, 1, 0. Indexes 2 and 1 are inserted, and index 0 is skipped because
                // (5,10) is already in the map.
                boolean processed = processedVehicleStopsPair(vehicleStopsPairMap,vehicleRef,stopRef);
                if(!processed)
                {
                    
                    pstmt.setLong(1, vehicleRef);
                    pstmt.setLong(2,vehicleEstimate.getDatedVehicleJourneyRef());			    
                    pstmt.setLong(3,stopRef);
                    pstmt.setInt(4,vehicleEstimate.getOrder());			         
                    pstmt.setTimestamp(5,vehicleEstimate.getEstimatedArrivalTime(),_utcCalendar);
                    pstmt.setTimestamp(6,vehicleEstimate.getEstimatedDepartureTime(),_utcCalendar);        			     
                    pstmt.setDouble(7,vehicleEstimate.getConfidence());
                    pstmt.setTimestamp(8,vehicleEstimate.getRecordAtTime(),_utcCalendar);
                    pstmt.addBatch();
                    
                    // update vehicleStopsPairMap
                    if(vehicleStopsPairMap.containsKey(vehicleRef))
                    {
                        ArrayList stops = (ArrayList)vehicleStopsPairMap.get(vehicleRef);
                        stops.add(stopRef);
                    }
                    else
                    {
                        ArrayList stops = new ArrayList();
                        stops.add(stopRef);
                        vehicleStopsPairMap.put(vehicleRef,stops);
                    }
                    if(this.isTraceEnabled)
                    {
                        logger.trace(this, methodName, "inserted estimates in ioc.ita_current_estimated_time table for vehicle:"+vehicleRef + ", stop:"+stopRef+", order:"+vehicleEstimate.getOrder());
                        logger.trace(this, methodName, "JK4 - vehicleEstimate.getEstimatedArrivalTime()= "+vehicleEstimate.getEstimatedArrivalTime());
                        logger.trace(this, methodName, "JK5 - vehicleEstimate.getRecordAtTime()=  "+ vehicleEstimate.getRecordAtTime());
                    }
                }
                
            }		                

            pstmt.executeBatch();		        
            // One commit covers both the deletes and the inserts.
            conn.commit();
        }
        catch( SQLException ex )
        {
            try
            {
                logger.exception(this, methodName, ex);
                // JDBC drivers can chain more detail through getNextException; only the first
                // chained exception is logged, not the whole chain.
                if( (ex != null) &&
                    (ex.getNextException() != null) )
                {
                    logger.exception(this, methodName, ex.getNextException());
                }
                conn.rollback();
            }
            catch( SQLException e2 )
            {
                logger.exception(this, methodName, e2);
                if( (ex != null) &&
                    (ex.getNextException() != null) )
                {
                    logger.exception(this, methodName, ex.getNextException());
                }
            }
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
                if (pst != null)
                {
                    pst.close();
                    pst = null;
                }
                if (pstmt != null)
                {
                    pstmt.close();
                    pstmt = null;
                }
                if (stmt != null)
                {
                    stmt.close();
                    stmt = null;
                }
                
                pool.reclaimConnection(conn, null);
            }
            catch( SQLException e3 )
            {
                logger.exception(this, methodName, e3);
            }
        }
    }
    
    /**
     * Returns true only when vehicleRef already has a stop list that holds stopRef. An unknown
     * vehicle, or a new stop for a known vehicle, gives false. The boxed stopRef is matched by
     * equals against the Long values that save stored.
     */
    private boolean processedVehicleStopsPair(Map<Long,Object> vehicleStopsPairMap,long vehicleRef,long stopRef)
    {
        boolean ret = true;
        if(vehicleStopsPairMap.containsKey(vehicleRef))
        {
            ArrayList stops =  (ArrayList)vehicleStopsPairMap.get(vehicleRef);
            if(!stops.contains(stopRef))
            {
                ret=false;
            }
        }
        else
        {
            ret = false;
        }
        return ret;
    }
}
