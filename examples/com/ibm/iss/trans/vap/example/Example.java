package com.ibm.iss.trans.vap.example;

import com.ibm.iit.ita.datareceiver.VehicleEstimateDBStore;
import com.ibm.iit.ita.datareceiver.VehicleEstimateVO;
import com.ibm.iss.trans.vap.cache.CacheDataDAO;
import com.ibm.iss.trans.vap.cache.data.CacheDataId;
import com.ibm.iss.trans.vap.cache.data.CacheQueryParameters;
import com.ibm.iss.trans.vap.db.ConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the back end once on an in-memory database holding examples/sample.sql: the cache loader
 * and the vehicle-estimate store as a library on a ConnectionPool, then DBOperator as the stream
 * runtime runs it.
 */
public class Example
{
    public static String url(String database)
    {
        return "jdbc:transmodel:mem:" + database + ";NON_KEYWORDS=ORDER;INIT=RUNSCRIPT FROM 'classpath:transmodel.sql'";
    }

    /**
     * A pool on a new in-memory database holding the sample data.
     */
    public static ConnectionPool sampleDatabase(String database) throws SQLException
    {
        ConnectionPool pool = new ConnectionPool(url(database), "sa", "");
        query(pool, "RUNSCRIPT FROM 'examples/sample.sql'");
        return pool;
    }

    /**
     * The rows of a query, each a list of its values; an empty list for a statement that is no
     * query.
     */
    public static List<List<Object>> query(ConnectionPool pool, String sql) throws SQLException
    {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        Connection con = pool.getConnection(null, "Example");
        try
        {
            if (con.createStatement().execute(sql))
            {
                ResultSet rs = con.createStatement().executeQuery(sql);
                while (rs.next())
                {
                    List<Object> row = new ArrayList<Object>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        row.add(rs.getObject(i));
                    rows.add(row);
                }
            }
            return rows;
        }
        finally
        {
            pool.reclaimConnection(con, "Example");
        }
    }

    public static Timestamp utc(String time)
    {
        return Timestamp.from(Instant.parse(time + "Z"));
    }

    public static void main(String[] args) throws Exception
    {
        ConnectionPool pool = sampleDatabase("example");

        CacheDataDAO cache = new CacheDataDAO(pool);
        System.out.println("journeys: " + cache.getAllDatedVehiclesJourneys());
        System.out.println("stops: " + cache.getAllStops());
        System.out.println("vehicles: " + cache.getAllVehicles());
        System.out.println("system properties: " + cache.getAllSysProp());
        System.out.println("vehicle locations: " + cache.getObjectID());
        System.out.println("journey DVJ2: " + cache.getDatedVehiclesJourney(new CacheQueryParameters(new CacheDataId("DVJ2", null), null, null)));
        System.out.println("stop S3: " + cache.getStop(new CacheQueryParameters(null, new CacheDataId("S3", null), null)));
        System.out.println("vehicle V2: " + cache.getVehicle(new CacheQueryParameters(null, null, new CacheDataId("V2", null))));
        System.out.println("system property 2: " + cache.getSysProp("2"));

        VehicleEstimateDBStore store = new VehicleEstimateDBStore();
        store.save(new ArrayList<VehicleEstimateVO>(Arrays.asList(
                new VehicleEstimateVO(1, 1000, 2, 2, utc("2026-12-17T08:12:00"), utc("2026-12-17T08:13:00"), 0.9, utc("2026-12-17T08:05:00")),
                new VehicleEstimateVO(2, 2000, 3, 2, utc("2026-12-17T08:47:00"), utc("2026-12-17T08:48:00"), 0.8, utc("2026-12-17T08:05:00")))),
                pool);
        System.out.println("current estimates: " + query(pool, "SELECT * FROM IOC.ITA_CURRENT_ESTIMATED_TIME"));
        store.deleteVehicleatLastStop(new ArrayList<Long>(Arrays.asList(502L)), pool);
        System.out.println("vehicle locations: " + query(pool, "SELECT * FROM IOC.TARGET_TABLE_ITA_VEHICLE_LOCATION"));
    }
}
