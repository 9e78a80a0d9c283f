/*
 * Builds a sample in-memory database and drives the back end against it, printing each result.
 * main loads the database through a ConnectionPool and reads every cache set and some single
 * entries through CacheDataDAO. It then saves and clears vehicle estimates through
 * VehicleEstimateDBStore. Last, it starts a DBOperator the way the stream runtime would, feeds it
 * two forecast tuples and prints the status port and the tables written. The static helpers url,
 * sampleDatabase, query, start, utc and at are shared with the tests, which build their own
 * databases and operators from them.
 */
package com.ibm.iss.trans.vap.example;

import com.ibm.iit.ita.datareceiver.VehicleEstimateDBStore;
import com.ibm.iit.ita.datareceiver.VehicleEstimateVO;
import com.ibm.iss.trans.vap.cache.CacheDataDAO;
import com.ibm.iss.trans.vap.cache.data.CacheDataId;
import com.ibm.iss.trans.vap.cache.data.CacheQueryParameters;
import com.ibm.iss.trans.vap.db.ConnectionPool;
import com.ibm.iss.trans.vap.db.DBOperator;
import com.ibm.streams.operator.OperatorContext;
import com.ibm.streams.operator.OutputTuple;
import com.ibm.streams.operator.StreamSchema;
import com.ibm.streams.operator.StreamingOutput;
import com.ibm.streams.operator.Tuple;
import com.ibm.streams.operator.types.Timestamp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the back end once on an in-memory database holding examples/sample.sql: the cache loader
 * and the vehicle-estimate store as a library on a ConnectionPool, then DBOperator as the stream
 * runtime runs it.
 */
public class Example
{
    /**
     * The input of VehicleJourney.persistForecast and persistForecastCache, and of its eta list.
     */
    public static final StreamSchema ETA = new StreamSchema("stop", String.class, "expectedArrivalTime", Timestamp.class,
            "expectedDepartureTime", Timestamp.class);
    /**
     * A forecast tuple: the journey and vehicle, the vehicle's offset, the time of the reading and
     * of the forecast, and in eta a list of ETA tuples each giving a stop's expected arrival and
     * departure; Tuple takes its values in this field order, as the process calls in main show.
     */
    public static final StreamSchema FORECAST = new StreamSchema("datedVehicleJourneyRef", String.class, "dataFrameRef",
            String.class, "vehicle", String.class, "offset", Double.class, "time", Timestamp.class, "forecastTime",
            Timestamp.class, "eta", List.class);

    /**
     * The URL names the in-memory database after the argument, so callers passing the same name
     * reach the same data through separate pools, as main does with "example"; the settings ask
     * that ORDER not be read as a keyword and that transmodel.sql from the classpath run when a
     * connection opens.
     */
    public static String url(String database)
    {
        return "jdbc:transmodel:mem:" + database + ";NON_KEYWORDS=ORDER;INIT=RUNSCRIPT FROM 'classpath:transmodel.sql'";
    }

    /**
     * A pool on a new in-memory database holding the sample data.
     */
    public static ConnectionPool sampleDatabase(String database) throws SQLException
    {
        // Creating the pool only stores the URL and credentials; the first connection is opened by
        // the query below.
        ConnectionPool pool = new ConnectionPool(url(database), "sa", "");
        // RUNSCRIPT yields no result set, so query returns an empty list here; a failing script
        // surfaces as an SQLException from this method.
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
        // No schema is set on the connection, so the SQL must qualify its tables, as the IOC. and
        // TRANSMODEL. names in the callers do.
        Connection con = pool.getConnection(null, "Example");
        try (Statement statement = con.createStatement())
        {
            // execute is true only when the statement produced a result set; updates and scripts
            // leave rows empty.
            if (statement.execute(sql))
            {
                ResultSet rs = statement.getResultSet();
                while (rs.next())
                {
                    List<Object> row = new ArrayList<Object>();
                    // JDBC columns count from 1, so a row of three columns gives a list of three
                    // values in select order.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        row.add(rs.getObject(i));
                    rows.add(row);
                }
            }
            return rows;
        }
        finally
        {
            // The connection goes back to the pool even when the SQL fails, so a failing query
            // leaves no connection out of the pool.
            pool.reclaimConnection(con, "Example");
        }
    }

    /**
     * Starts DBOperator on the database as the stream runtime does: its parameters and output
     * ports in the context, then initialize.
     */
    @SafeVarargs
    public static DBOperator start(String database, String dao, String method, boolean persist,
            StreamingOutput<OutputTuple>... ports) throws Exception
    {
        // Every parameter is text: DBOperator reads them with getParameter and parses persist and
        // handleCLOB with Boolean.parseBoolean; handleCLOB is always false here.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("url", url(database));
        parameters.put("user", "sa");
        parameters.put("password", "");
        parameters.put("dao", dao);
        parameters.put("method", method);
        parameters.put("persist", String.valueOf(persist));
        parameters.put("handleCLOB", "false");
        DBOperator operator = new DBOperator();
        // Ports go into the context in the order given; when the DAO method takes a data port the
        // first is the data port and the last the status port, so a status-only caller passes a
        // single port.
        operator.initialize(new OperatorContext(parameters, ports));
        return operator;
    }

    public static java.sql.Timestamp utc(String time)
    {
        // The text must be an ISO local date-time without a zone; appending Z reads it as UTC, so
        // the result does not depend on the machine's zone, and a text that already carries a zone
        // fails with a DateTimeParseException.
        return java.sql.Timestamp.from(Instant.parse(time + "Z"));
    }

    /**
     * The stream runtime's timestamp of a UTC time.
     */
    public static Timestamp at(String time)
    {
        return Timestamp.getTimestamp(utc(time));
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
        // Each single look-up fills only its own slot of CacheQueryParameters, journey first, stop
        // second, vehicle third, and leaves the others null.
        System.out.println("journey DVJ2: " + cache.getDatedVehiclesJourney(new CacheQueryParameters(new CacheDataId("DVJ2", null), null, null)));
        System.out.println("stop S3: " + cache.getStop(new CacheQueryParameters(null, new CacheDataId("S3", null), null)));
        System.out.println("vehicle V2: " + cache.getVehicle(new CacheQueryParameters(null, null, new CacheDataId("V2", null))));
        // System properties are looked up by their numeric id given as text.
        System.out.println("system property 2: " + cache.getSysProp("2"));

        VehicleEstimateDBStore store = new VehicleEstimateDBStore();
        // Arguments in order: vehicle ref, journey ref, stop ref, order, arrival, departure,
        // confidence and record time; both estimates share journey 1000 and one record time.
        store.save(new ArrayList<VehicleEstimateVO>(Arrays.asList(
                new VehicleEstimateVO(1, 1000, 2, 2, utc("2026-12-17T08:12:00"), utc("2026-12-17T08:13:00"), 0.9, utc("2026-12-17T08:05:00")),
                new VehicleEstimateVO(2, 2000, 3, 2, utc("2026-12-17T08:47:00"), utc("2026-12-17T08:48:00"), 0.8, utc("2026-12-17T08:05:00")))),
                pool);
        System.out.println("current estimates: " + query(pool, "SELECT * FROM IOC.ITA_CURRENT_ESTIMATED_TIME"));
        // Vehicle location 502 is put back to idle, which the next print shows as IDLE beside the
        // in-service 501.
        store.deleteVehicleatLastStop(new ArrayList<Long>(Arrays.asList(502L)), pool);
        System.out.println("vehicle locations: " + query(pool, "SELECT * FROM IOC.TARGET_TABLE_ITA_VEHICLE_LOCATION"));

        // The forecasts of two vehicles: V1 has a monitored journey on DVJ1, V2 none on DVJ3.
        StreamingOutput<OutputTuple> status = new StreamingOutput<OutputTuple>(
                new StreamSchema("datedVehicleJourneyRef", String.class, "vehicle", String.class, "status", Boolean.class));
        // Uses the same database name as the pool, so the operator's writes appear in the queries
        // at the end; persist is true and status is the only port.
        DBOperator operator = start("example", "com.ibm.iss.trans.vap.dao.VehicleJourney", "persistForecast", true, status);
        // Values follow FORECAST's field order; the stream argument is null because
        // process(StreamingInput, Tuple) never reads it.
        operator.process(null, new Tuple(FORECAST, "DVJ1", "DF1", "V1", 850.0, at("2026-12-17T08:04:00"), at("2026-12-17T08:04:05"),
                Arrays.asList(new Tuple(ETA, "S2", at("2026-12-17T08:12:00"), at("2026-12-17T08:13:00")))));
        operator.process(null, new Tuple(FORECAST, "DVJ3", "DF1", "V2", 120.0, at("2026-12-17T08:32:00"), at("2026-12-17T08:32:05"),
                Arrays.asList(new Tuple(ETA, "S3", at("2026-12-17T08:47:00"), at("2026-12-17T08:48:00")))));
        // Shutdown detaches the DAO and comes before the status port and the tables are read.
        operator.shutdown();
        System.out.println("forecast status: " + status.getSubmitted());
        System.out.println("estimated passing times: " + query(pool, "SELECT * FROM TRANSMODEL.EstimatedPassingTime"));
        System.out.println("estimated passing time details: " + query(pool, "SELECT * FROM TRANSMODEL.EstimatedPassingTimeDetail"));
    }
}
