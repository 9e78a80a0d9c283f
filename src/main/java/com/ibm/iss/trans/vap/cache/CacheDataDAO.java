/*
 * Loads transit reference data from a relational database into CacheData records for a cache:
 * dated vehicle journeys with their journey pattern and line, every stop on each journey with its
 * aimed times and the journey's final stop, vehicles, system properties and object-id mappings.
 * Each public getter borrows a connection through getConnection, prepares one of the SQL
 * constants, maps rows with a read helper and hands the connection back to the pool in its finally
 * block. The "all" getters collect every row into a CacheDataList. The single getters bind one key
 * and map only the first row. An SQLException from the query is rethrown as CacheException, while
 * errors from closing are only printed.
 */
package com.ibm.iss.trans.vap.cache;

import com.ibm.iit.ita.datareceiver.StreamsDataReceiverLogger;
import com.ibm.ioc.logger.ISSLogger;
import com.ibm.iss.trans.vap.cache.data.CacheData;
import com.ibm.iss.trans.vap.cache.data.CacheDataList;
import com.ibm.iss.trans.vap.cache.data.CacheQueryParameters;
import com.ibm.iss.trans.vap.db.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

public class CacheDataDAO {
	
	public static final String COPYRIGHT = "" +
			"\n\n" +
			"Licensed Materials - Property of IBM" +
			"\n\n" +
			"5725D70" +
			"\n\n" +
			"(C) Copyright IBM Corp. 2014 All Rights Reserved" +
			"\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"IBM Corp.\n\n";

	/**
	 * Inner joins from journey to journey pattern to route to line, so a journey missing any link
	 * in that chain is left out. The route table only serves the join. The column aliases must
	 * match the names readDatedVehicleJourney reads.
	 */
	public final static String SQL_ALL_DATEDVEHICLEJOURNEY =
	"SELECT dvj.Id DATED_VEHICLE_JOURNEY_ID, dvj.ExtId DATED_VEHICLE_JOURNEY_EXT_ID, jp.Id JOURNEY_PATTERN_ID, jp.ExtId JOURNEY_PATTERN_EXT_ID, "+
	"jp.Name JOURNEY_PATTERN_NAME, l.Id LINE_ID, l.Name LINE_NAME, l.ExtId LINE_EXT_ID FROM transmodel.DATEDVEHICLEJOURNEY dvj, "+ 
	"transmodel.JourneyPattern jp, transmodel.Route r, TRANSMODEL.LINE l where dvj.JourneyPatternRef = jp.Id and jp.RouteRef = r.Id and "+
    "r.LineRef = l.Id";

	/**
	 * Yields one row per target passing time, that is, per journey and stop pair. The tpt2/sp2
	 * join picks the passing time with the highest Order for the same journey and repeats it on
	 * every row. For example, a journey passing stops A, B and C at orders 1, 2 and 3 gives three
	 * rows, each with LAST_STOP pointing at C.
	 */
	public final static String SQL_ALL_STOPS = 
	"SELECT dvj.Id DATED_VEHICLE_JOURNEY_ID, dvj.ExtId DATED_VEHICLE_JOURNEY_EXT_ID, sp.Id STOP_ID, sp.ExtId STOP_EXT_ID, sp.Name STOP_NAME, " +
	"tpt.AimedDepartureTime TPT_AIMED_DEPARTURE_TIME , tpt.AimedArrivalTime TPT_AIMED_ARRIVAL_TIME, sp2.Id LAST_STOP_ID, sp2.ExtId LAST_STOP_EXT_ID "+
	"FROM transmodel.TargetPassingTime tpt, transmodel.StopPoint sp, transmodel.DATEDVEHICLEJOURNEY dvj, transmodel.TargetPassingTime tpt2, transmodel.StopPoint sp2 "+ 
	"WHERE sp.Id = tpt.StopRef and dvj.Id = tpt.DatedVehicleJourneyRef and tpt2.DatedVehicleJourneyRef = dvj.Id and "+
	"tpt2.Order = (SELECT MAX(tpt3.Order) from transmodel.TargetPassingTime tpt3 where tpt3.DatedVehicleJourneyRef = dvj.Id) and "+
	"sp2.id = tpt2.StopRef ";
	
	public final static String SQL_ALL_VEHICLES = 
	"SELECT v.Id VEHICLE_ID, v.ExtId VEHICLE_EXT_ID, v.RegistrationNumber VEHICLE_REGISTRATION_NUMBER "+
	"FROM transmodel.Vehicle v "
	;

	/**
	 * Selects every column, but readSysProp reads only ID, GROUP, NAME, DESCRIPTION and VALUE, and
	 * fails with SQLException if any of them is absent.
	 */
	public final static String  SQL_ALL_SYS_PROP = "SELECT * from IOC.SysProp";

	 /**
	  * Read inline by getObjectID rather than through a read helper, so its aliases are tied to
	  * the literal names used there.
	  */
	 public final static String SQL_OBJECTL_ID =
     "SELECT objectid OBJECT_ID, extid EXT_ID , id ID "+
     "FROM IOC.TARGET_TABLE_ITA_VEHICLE_LOCATION";


     /**
      * Same join as SQL_ALL_DATEDVEHICLEJOURNEY, narrowed by the journey's ExtId, which is bound
      * as the only parameter.
      */
     public final static String SQL_SINGLE_DATEDVEHICLEJOURNEY = 
						"SELECT dvj.Id DATED_VEHICLE_JOURNEY_ID, dvj.ExtId DATED_VEHICLE_JOURNEY_EXT_ID, jp.Id JOURNEY_PATTERN_ID, jp.ExtId JOURNEY_PATTERN_EXT_ID, "+
						"jp.Name JOURNEY_PATTERN_NAME, l.Id LINE_ID, l.Name LINE_NAME, l.ExtId LINE_EXT_ID FROM transmodel.DATEDVEHICLEJOURNEY dvj, "+ 
						"transmodel.JourneyPattern jp, transmodel.Route r, TRANSMODEL.LINE l where dvj.JourneyPatternRef = jp.Id and jp.RouteRef = r.Id and "+
	                    "r.LineRef = l.Id and dvj.ExtId=?";			
	
	 /**
	  * Same shape as SQL_ALL_STOPS but filtered only on the stop's ExtId. A stop served by several
	  * journeys therefore matches several rows, one per journey.
	  */
	 public final static String SQL_SINGLE_STOP = 
	"SELECT dvj.Id DATED_VEHICLE_JOURNEY_ID, dvj.ExtId DATED_VEHICLE_JOURNEY_EXT_ID, sp.Id STOP_ID, sp.ExtId STOP_EXT_ID, sp.Name STOP_NAME, " +
	"tpt.AimedDepartureTime TPT_AIMED_DEPARTURE_TIME , tpt.AimedArrivalTime TPT_AIMED_ARRIVAL_TIME, sp2.Id LAST_STOP_ID, sp2.ExtId LAST_STOP_EXT_ID "+
	"FROM transmodel.TargetPassingTime tpt, transmodel.StopPoint sp, transmodel.DATEDVEHICLEJOURNEY dvj, transmodel.TargetPassingTime tpt2, transmodel.StopPoint sp2 "+ 
	"WHERE sp.Id = tpt.StopRef and dvj.Id = tpt.DatedVehicleJourneyRef and tpt2.DatedVehicleJourneyRef = dvj.Id and "+
	"tpt2.Order = (SELECT MAX(tpt3.Order) from transmodel.TargetPassingTime tpt3 where tpt3.DatedVehicleJourneyRef = dvj.Id) and "+
	"sp2.id = tpt2.StopRef  and sp.ExtId = ?";
	 
	 public final static String SQL_SINGLE_VEHICLE = 
	"SELECT v.Id VEHICLE_ID, v.ExtId VEHICLE_EXT_ID, v.RegistrationNumber VEHICLE_REGISTRATION_NUMBER "+
	"FROM transmodel.Vehicle v  where v.ExtId = ?"
	;
	
	/**
	 * The bound value is compared with the Id column, while readSysProp keys the resulting record
	 * by NAME.
	 */
	public final static String  SQL_SINGLE_SYS_PROP = "SELECT * from IOC.SysProp where SysProp.Id = ?";

	/**
	 * Passed to getTimestamp so that stored passing times are read as UTC wall-clock values
	 * instead of in the JVM's default time zone. A single static instance is shared by all DAOs.
	 */
	private static Calendar _utcCalendar;
	static {
		TimeZone utctz = TimeZone.getTimeZone("UTC");
		_utcCalendar = Calendar.getInstance(utctz);
	}
    
    /**
     * Set once by the constructor and used by every query to borrow and reclaim connections.
     */
    private ConnectionPool connectionPool = null;
    private ISSLogger   logger = StreamsDataReceiverLogger.getInstance();
    
    /**
     * Stores the pool without checking it. A null pool only shows up later, as a
     * NullPointerException in getConnection on the first query.
     */
    public CacheDataDAO( ConnectionPool pConnectionPool ) throws CacheException {
        super();
        try{
            connectionPool = pConnectionPool;
        }catch(Exception pException){
            throw new CacheException(pException);
        }
    }

	/**
	 * Returns one record per row of SQL_ALL_DATEDVEHICLEJOURNEY, each keyed by the journey's
	 * ExtId. An empty table yields an empty list, not null.
	 */
	public CacheDataList getAllDatedVehiclesJourneys() throws CacheException {
		String className = "CacheDataService";
		String methodName = className+".getAllDatedVehiclesJourneys";
		// Read once so the string concatenation for the trace message is skipped when tracing is
		// off.
		boolean isTraceEnabled = logger.isTraceEnabled();  

		if(isTraceEnabled)logger.trace(this, methodName,  "[Data cache component] Call of : "+methodName);
        CacheDataList pList = new CacheDataList();
        PreparedStatement stmt = null;
        int pCount = 0;
        ResultSet rs = null;
        // Borrowed before the try, so a failure inside getConnection leaves nothing to reclaim. If
        // the pool returns null, prepareStatement throws a NullPointerException, which is not
        // wrapped, although the finally block still runs.
        Connection con = getConnection();
        try {            
            stmt = con.prepareStatement(SQL_ALL_DATEDVEHICLEJOURNEY);
            rs =stmt.executeQuery();
            while(rs.next()){
                pCount++;
                CacheData pData = readDatedVehicleJourney(rs);
                pList.add(pData);
            }
        }catch (SQLException e) {
            throw new CacheException(e);
        }finally{
            // Closes the result set before its statement. A failure here is printed, not thrown,
            // so it cannot replace a CacheException already in flight.
            try{
            	 if (rs != null){
                     rs.close();
                     rs = null ;
                 }
                if(stmt!=null){
                    stmt.close();
                    stmt = null;
                }
            }catch(SQLException e){
            	e.printStackTrace();
            }
            // Sits outside the inner try so the connection goes back to the pool even if closing
            // the statement failed.
            connectionPool.reclaimConnection(con, null);
        }
       return pList;
 
    }

	/**
	 * Returns one record per journey and stop pair, keyed by the journey ExtId together with the
	 * stop ExtId, so one stop appears once for each journey that serves it.
	 */
	public CacheDataList getAllStops() throws CacheException {
		String className  = "CacheDataService";
		String methodName = className+".getAllStops";
		boolean isTraceEnabled = logger.isTraceEnabled();  

		if(isTraceEnabled)logger.trace(this, methodName,  "[Data cache component] Call of : "+methodName);
		final String method = "CacheDataList";

		if (logger.isTraceEnabled()) {
			logger.traceEntry(this,  method); 
		}
		CacheDataList pList = new CacheDataList();
		PreparedStatement stmt = null;
	    int pCount = 0;
	    ResultSet rs = null;
        Connection con = getConnection();

	    try {           
	        pCount++;
	        stmt = con.prepareStatement(SQL_ALL_STOPS);
	        rs = stmt.executeQuery();
	        while (rs.next()) {
	            CacheData pData = readStop(rs);
	            pList.add(pData);
	        }
	    }catch (SQLException e) {
	        throw new CacheException(e);
	    }finally{
	        try{
	            if (rs != null){
	                rs.close();
	                rs = null ;
	            }
	            if(stmt!=null){
	                stmt.close();
	                stmt = null;
	            }
	        }catch(SQLException e){
	        	e.printStackTrace();
	        }
	        connectionPool.reclaimConnection(con, null);
	    }
	    return pList;

	}

    /**
     * Returns one record per vehicle row, keyed by the vehicle's ExtId.
     */
    public CacheDataList getAllVehicles() throws CacheException {
    	String className = "CacheDataService";
		String methodName = className+".getAllVehicles";
		boolean isTraceEnabled = logger.isTraceEnabled();  

		if(isTraceEnabled)logger.trace(this, methodName,  "[Data cache component] Call of : "+methodName);
        CacheDataList pList = new CacheDataList();
        PreparedStatement stmt = null;
        Connection con = getConnection();
        int pCount = 0;
        ResultSet rs = null;
        try {            
            stmt = con.prepareStatement(SQL_ALL_VEHICLES);
            rs = stmt.executeQuery();
            while(rs.next()){
                pCount++;
                CacheData pData = readVehicle(rs);
                pList.add(pData);
            }
        }catch (SQLException e) {
            throw new CacheException(e);
        }finally{
            try{
            	 if (rs != null){
                     rs.close();
                     rs = null ;
                 }
                if(stmt!=null){
                    stmt.close();
                    stmt = null;
                }
            }catch(SQLException e){
            	e.printStackTrace();
            }
            connectionPool.reclaimConnection(con, null);
        }
        return pList;
    }    
    
    /**
     * Maps the object-id table into records keyed by the ID column, holding OBJECT_ID, EXT_ID and
     * ID as string values.
     */
    public CacheDataList getObjectID() throws CacheException{

    	String className = "CacheDataService";
		String methodName = className+".getObjectID";
		boolean isTraceEnabled = logger.isTraceEnabled();  

		if(isTraceEnabled)logger.trace(this, methodName,  "[Data cache component] Call of : "+methodName);
       CacheDataList pList = new CacheDataList();        
        PreparedStatement stmt = null;
        Connection con = getConnection();
        int pCount = 0;
        ResultSet rs = null;
        try {            
            stmt = con.prepareStatement(SQL_OBJECTL_ID);
            rs = stmt.executeQuery();
            CacheData pData ;
            while(rs.next()){
                pCount++;
               pData = new CacheData();
                String value =null;
               // getInt gives 0 for SQL NULL, so a missing OBJECT_ID is stored as the string "0"
               // rather than null.
               value = Integer.toString(rs.getInt("OBJECT_ID"));
                pData.putValue("OBJECT_ID", value);
               value = rs.getString("EXT_ID");
                pData.putValue("EXT_ID", value);
               // The same ID value is both stored under "ID" and used as the record's key.
               value = rs.getString("ID");
                pData.putValue("ID", value);
                pData.setId(value);
                pList.add(pData);                
            }
        }catch (SQLException e) {
            throw new CacheException(e);
        }finally{
            try{
            	 if (rs != null){
                     rs.close();
                     rs = null ;
                 }
                     if(stmt!=null){
                    stmt.close();
                    stmt = null;
                }
            }catch(SQLException e){
            	e.printStackTrace();
            }
            connectionPool.reclaimConnection(con, null);
        }
        return pList;                
    }

    /**
     * Returns every system property row, each keyed by its NAME column through readSysProp.
     */
    public CacheDataList getAllSysProp() throws CacheException {
    	String className = "CacheDataService";
		String methodName = className+".getAllSysProp";
		boolean isTraceEnabled = logger.isTraceEnabled();  

		if(isTraceEnabled)logger.trace(this, methodName,  "[Data cache component] Call of : "+methodName);
        CacheDataList pList = new CacheDataList();
        PreparedStatement stmt = null;
        Connection con = getConnection();
        int pCount = 0;
        ResultSet rs = null;
        try {            
            stmt = con.prepareStatement(SQL_ALL_SYS_PROP);
            rs = stmt.executeQuery();
            while(rs.next()){
                pCount++;
                CacheData pData = readSysProp(rs);
                pList.add(pData);
            }
        }catch (SQLException e) {
            throw new CacheException(e);
        }finally{
            try{
            	 if (rs != null){
                     rs.close();
                     rs = null ;
                 }
                if(stmt!=null){
                    stmt.close();
                    stmt = null;
                }
            }catch(SQLException e){
            	e.printStackTrace();
            }
            connectionPool.reclaimConnection(con, null);
        }
        return pList;
    }
    
    /**
     * Returns null, without touching the database, when the parameters or the journey id are
     * missing. Otherwise it returns the mapped row, or an empty CacheData when nothing matches.
     */
    public CacheData getDatedVehiclesJourney(CacheQueryParameters pParams) throws CacheException {
        if( pParams == null || (pParams.getDvjId() == null) || (pParams.getDvjId().getId() == null)){
            return null;
        }

        String pDvjId = pParams.getDvjId().getId();
        // Pre-created so a lookup with no matching row returns an empty record instead of null.
        CacheData pData = new CacheData();
        PreparedStatement stmt = null;
        int pCount = 0;
        ResultSet rs = null;
        Connection con = getConnection();
        try {
            stmt = con.prepareStatement(SQL_SINGLE_DATEDVEHICLEJOURNEY);
            stmt.setString(1, pDvjId);
            rs = stmt.executeQuery();
            // Only the first matching row is mapped, and any further rows are ignored.
            if(rs.next()){
                pCount++;
                pData = readDatedVehicleJourney(rs);
            }
        }catch (SQLException e) {
            throw new CacheException(e);
        }finally{
            try{
            	 if (rs != null){
                     rs.close();
                     rs = null ;
                 }
                if(stmt!=null){
                    stmt.close();
                    stmt = null;
                }
            }catch(SQLException e){
            	e.printStackTrace();
            }
            connectionPool.reclaimConnection(con, null);
        }
        return pData;
    }

    /**
     * Copies each column under a value key equal to its alias, with SQL NULLs stored as null, and
     * keys the record by the journey's ExtId.
     */
    private CacheData readDatedVehicleJourney(ResultSet rs) throws SQLException {
        CacheData pData = new CacheData();
        String value = null;
        value = rs.getString("DATED_VEHICLE_JOURNEY_ID");
        pData.putValue("DATED_VEHICLE_JOURNEY_ID", value);
       
        value = rs.getString("DATED_VEHICLE_JOURNEY_EXT_ID");
        pData.putValue("DATED_VEHICLE_JOURNEY_EXT_ID", value);
        pData.setId(value);

        value = rs.getString("JOURNEY_PATTERN_ID");
        pData.putValue("JOURNEY_PATTERN_ID", value);
       
        value = rs.getString("JOURNEY_PATTERN_EXT_ID");
        pData.putValue("JOURNEY_PATTERN_EXT_ID", value);
       
        value = rs.getString("JOURNEY_PATTERN_NAME");
        pData.putValue("JOURNEY_PATTERN_NAME", value);
      
        value = rs.getString("LINE_ID");
        pData.putValue("LINE_ID", value);
       
        value = rs.getString("LINE_NAME");
        pData.putValue("LINE_NAME", value);
        
        value = rs.getString("LINE_EXT_ID");
        pData.putValue("LINE_EXT_ID", value);
        
        return pData;
    }
    
    /**
     * Looks up a stop by its ExtId. Like the other single getters, it returns null for missing
     * parameters and an empty record when no row matches.
     */
    public CacheData getStop(CacheQueryParameters pParams) throws CacheException {
    	final String method = "getStop";
    	if (logger.isTraceEnabled()) {
			logger.traceEntry(this,  method); 
		}
        // Checked after the trace entry, so a missing stop id is still logged as a call.
        if( pParams == null || (pParams.getStopId() == null) || (pParams.getStopId().getId() == null)){
            return null;
        }
        String pStopId = pParams.getStopId().getId();
        
        CacheData pData = new CacheData();
        PreparedStatement stmt = null;
        int pCount = 0;
        ResultSet rs = null;

        Connection con = getConnection();

		if (logger.isTraceEnabled()) {
			logger.trace(this,  method, "Connection got: "+con); 
		}
        try {
        	pCount++;
        	if (logger.isTraceEnabled()) {
    			logger.trace(this,  method, "before prepareStatement, connection is "+con); 
    		}
            stmt = con.prepareStatement(SQL_SINGLE_STOP);
            stmt.setString(1, pStopId);
            rs = stmt.executeQuery();
            // Because SQL_SINGLE_STOP filters only by the stop's ExtId and has no ORDER BY, the
            // journey whose row is kept is whichever one the database returns first.
            if (rs.next()){                 
                pData = readStop(rs);
            }
        }catch (SQLException e) {
            throw new CacheException(e);
        }finally{
            try{
            	 if (rs != null){
                     rs.close();
                     rs = null ;
                 }
                if(stmt!=null){
                    stmt.close();
                    stmt = null;
                }
            }catch(SQLException e){
            	e.printStackTrace();
            }
            connectionPool.reclaimConnection(con, null);
        }
        return pData;
    }

	/**
	 * Returns null for a null result set. Otherwise it reads the current row, which the caller
	 * must already have positioned with next().
	 */
	private CacheData readStop(ResultSet rs) throws SQLException {

		if (rs == null){
			return null;
		}
		
		CacheData pData = new CacheData();   
        String pId1 = null;
        String pId2 = null;
        String value = null; 
        Timestamp valueTime =null;
        
		// The journey ExtId is not stored as a value; it is kept only to form the first half of
		// the key.
		value = rs.getString("DATED_VEHICLE_JOURNEY_EXT_ID"); 
		pId1 = value;    

		value = rs.getString("STOP_ID"); 
        pData.putValue("STOP_ID", value);
        
		value = rs.getString("STOP_EXT_ID"); 
		pData.putValue("STOP_EXT_ID", value);
		pId2 = value;
		
		value = rs.getString("STOP_NAME"); 
		pData.putValue("STOP_NAME", value);
		
		// Stored as a Timestamp object, not a string. It is null when the column is SQL NULL.
		valueTime=rs.getTimestamp("TPT_AIMED_DEPARTURE_TIME", _utcCalendar);					
		pData.putValue("TPT_AIMED_DEPARTURE_TIME", valueTime);
				
		valueTime=rs.getTimestamp("TPT_AIMED_ARRIVAL_TIME", _utcCalendar);
		pData.putValue("TPT_AIMED_ARRIVAL_TIME", valueTime);
		
		value = rs.getString("LAST_STOP_ID"); 
		pData.putValue("LAST_STOP_ID", value);        
        
		value = rs.getString("LAST_STOP_EXT_ID"); 
		pData.putValue("LAST_STOP_EXT_ID", value);
        
        // key the entry by the journey's ExtId together with the stop's ExtId
        pData.setIdPair(pId1, pId2);
        return pData;
	}


    /**
     * Looks up a vehicle by its ExtId: null for missing parameters, an empty record when no row
     * matches, and otherwise the first row mapped by readVehicle.
     */
    public CacheData getVehicle(CacheQueryParameters pParams) throws CacheException {
        if( pParams == null || (pParams.getVehicleId() == null) || (pParams.getVehicleId().getId() == null)){
            return null;
        }
        String pVehicleId = pParams.getVehicleId().getId();
        
        CacheData pData = new CacheData();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = getConnection();
        int pCount = 0;
        try {
            stmt = con.prepareStatement(SQL_SINGLE_VEHICLE);
            stmt.setString(1, pVehicleId);
             rs= stmt.executeQuery();
            if(rs.next()){
                pCount++;
                pData = readVehicle(rs);
            }
        }catch (SQLException e) {
            throw new CacheException(e);
        }finally{
            try{
            	 if (rs != null){
                     rs.close();
                     rs = null ;
                 }
                if(stmt!=null){
                    stmt.close();
                    stmt = null;
                }
            }catch(SQLException e){
            	e.printStackTrace();
            }
            connectionPool.reclaimConnection(con, null);
        }
        return pData;
    }

    /**
     * Keys the record by VEHICLE_EXT_ID, which is what the "all" and single vehicle lookups both
     * produce.
     */
    private CacheData readVehicle(ResultSet rs) throws SQLException {
        CacheData pData = new CacheData();
        String value = null;
        value = rs.getString("VEHICLE_ID");
        pData.putValue("VEHICLE_ID", value);
        
        value = rs.getString("VEHICLE_EXT_ID");
        pData.putValue("VEHICLE_EXT_ID", value);
        pData.setId(value);
        
        value = rs.getString("VEHICLE_REGISTRATION_NUMBER");
        pData.putValue("VEHICLE_REGISTRATION_NUMBER", value);
       
        return pData;
    }
    
    /**
     * Only a null argument short-circuits to null. Any other string, empty included, is sent to
     * the database and yields an empty record when nothing matches.
     */
    public CacheData getSysProp(String pPropertyName) throws CacheException {
		if (pPropertyName == null) {
			return null;
		}

		CacheData pData = new CacheData();
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		Connection con = getConnection();
		int pCount = 0;
		try {
			stmt = con.prepareStatement(SQL_SINGLE_SYS_PROP);
			stmt.setString(1, pPropertyName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				pCount++;
				pData = readSysProp(rs);
			}
		} catch (SQLException e) {
			throw new CacheException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			connectionPool.reclaimConnection(con, null);
		}
		return pData;
	}

    /**
     * Keys the record by NAME, while SQL_SINGLE_SYS_PROP selects by Id, so a record fetched singly
     * and one from getAllSysProp carry the same NAME-based key.
     */
    private CacheData readSysProp(ResultSet rs) throws SQLException {
        CacheData pData = new CacheData();
       
      
        String value = null;
        value = rs.getString("ID");
        pData.putValue("ID", value);
        value = rs.getString("GROUP");
        pData.putValue("GROUP", value);
      
        value = rs.getString("NAME");
        pData.putValue("NAME", value);
        pData.setId(value);
       
        value = rs.getString("DESCRIPTION");
        pData.putValue("DESCRIPTION", value);
      
        value = rs.getString("VALUE");
        pData.putValue("VALUE", value);
       
        return pData;
    }
    
	/**
	 * Borrows a connection from the pool and returns it as is, possibly null. A null result is
	 * only reported when tracing is enabled, and callers must return whatever they receive through
	 * reclaimConnection.
	 */
	private Connection getConnection() {
		final String method = "getConnection";
    	
		if (logger.isTraceEnabled()) {
			logger.traceEntry(this,  method); 
		}
		Connection con = connectionPool.getConnection(null, "CacheDataDao");
		if (logger.isTraceEnabled()) {
			if(con == null ){
				logger.trace(this,  method, "got NULL onnection from the pool"); 
			}			
			else{
				logger.trace(this,  method, "got connection from the pool"+con); 				
			}
		}

		return con;
    }
}
