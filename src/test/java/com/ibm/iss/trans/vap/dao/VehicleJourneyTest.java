/*
 * Tests the persist methods of VehicleJourney against the test database. Each test runs one method
 * by name on one input tuple, then checks the rows that the stored procedures wrote and the single
 * status tuple sent on the status port. The persist flag goes to run along with the tuple. The
 * forecast tests show that the flag gates the forecast tables but not the forecast cache. Each
 * failure case expects no rows and a false status, even when the second detail of a forecast fails
 * after its header was written.
 */
package com.ibm.iss.trans.vap.dao;

import static com.ibm.iss.trans.vap.example.Example.ETA;
import static com.ibm.iss.trans.vap.example.Example.FORECAST;
import static com.ibm.iss.trans.vap.example.Example.at;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ibm.streams.operator.OutputTuple;
import com.ibm.streams.operator.StreamSchema;
import com.ibm.streams.operator.StreamingOutput;
import com.ibm.streams.operator.Tuple;
import com.ibm.streams.operator.types.Timestamp;

import org.junit.Test;

public class VehicleJourneyTest extends OperatorTestCase
{
    /**
     * The attribute order matches the parameters of putObservedPassingTime and
     * putVPCachedVehicleLocation: journey, vehicle, stop, offset, time.
     */
    private static final StreamSchema PROJECTED = new StreamSchema("datedVehicleJourneyRef", String.class, "vehicle",
            String.class, "stop", String.class, "offset", Double.class, "time", Timestamp.class);
    /**
     * The arrival is cast to VARCHAR so that rows compare as strings such as "2026-12-17
     * 08:12:00". Callers append an ORDER BY clause or leave the order open.
     */
    private static final String ESTIMATES = "SELECT e.MonitoredVehicleJourneyRef, e.JourneyOffset, CAST(d.ExpectedArrivalTime AS VARCHAR)"
            + " FROM TRANSMODEL.EstimatedPassingTime e JOIN TRANSMODEL.EstimatedPassingTimeDetail d"
            + " ON d.MonitoredVehicleJourneyRef = e.MonitoredVehicleJourneyRef";
    /**
     * This output port is handed to the operator by run, and assertStatus reads what was submitted
     * on it.
     */
    private final StreamingOutput<OutputTuple> status = port("vehicle", String.class, "status", Boolean.class);

    private void run(String method, boolean persist, Tuple tuple) throws Exception
    {
        run(VehicleJourney.class, method, persist, tuple, status);
    }

    private static Tuple forecast(String journey, Object arrival)
    {
        // Builds a forecast for vehicle V1 in data frame DF1 at offset 850.0 with two ETAs, at
        // stops S1 and S2. Only the arrival at S2 varies, so a value that is not a timestamp, such
        // as "soon", makes only the second detail fail.
        return new Tuple(FORECAST, journey, "DF1", "V1", 850.0, at("2026-12-17T08:04:00"), at("2026-12-17T08:04:05"),
                asList(new Tuple(ETA, "S1", at("2026-12-17T08:02:00"), at("2026-12-17T08:03:00")),
                        new Tuple(ETA, "S2", arrival, at("2026-12-17T08:13:00"))));
    }

    private void assertStatus(boolean expected)
    {
        // The submitted list prints as brackets around each tuple's {name=value} form, so this
        // also requires that exactly one status tuple was sent.
        assertEquals("[{vehicle=V1, status=" + expected + "}]", status.getSubmitted().toString());
    }

    @Test
    public void vehicleActivityIsWrittenAsADetection() throws Exception
    {
        run("persistVehicleActivity", false, new Tuple(new StreamSchema("vehicle", String.class, "time", Timestamp.class,
                "latitude", Double.class, "longitude", Double.class), "V1", at("2026-12-17T08:00:00"), 59.33, 18.06));

        assertEquals(asList(asList("V1", "2026-12-17 08:00:00", 59.33, 18.06)),
                rows("SELECT Vehicle, CAST(Time AS VARCHAR), Latitude, Longitude FROM TRANSMODEL.VehicleDetecting"));
        assertStatus(true);
    }

    @Test
    public void projectedVehicleActivityIsWrittenAsAnObservedPassingTime() throws Exception
    {
        run("persistProjectedVehicleActivity", false, new Tuple(PROJECTED, "DVJ1", "V1", "S2", 850.0, at("2026-12-17T08:10:30")));

        assertEquals(asList(asList("DVJ1", "V1", "S2", 850.0, "2026-12-17 08:10:30")), rows("SELECT DatedVehicleJourneyRef,"
                + " Vehicle, Stop, JourneyOffset, CAST(Time AS VARCHAR) FROM TRANSMODEL.ObservedPassingTime"));
        assertStatus(true);
    }

    @Test
    public void projectedVehicleActivityIsCachedAsTheVehiclesLocation() throws Exception
    {
        run("persistProjectedVehicleActivityCache", false, new Tuple(PROJECTED, "DVJ1", "V1", "S2", 850.0, at("2026-12-17T08:10:30")));

        assertEquals(asList(asList("V1", "S2", 850.0)), rows("SELECT Vehicle, Stop, JourneyOffset FROM TRANSMODEL.VPCachedVehicleLocation"));
        assertStatus(true);
    }

    @Test
    public void vehicleSpeedIsWritten() throws Exception
    {
        run("persistVehicleSpeed", false, new Tuple(new StreamSchema("vehicle", String.class, "time", Timestamp.class,
                "speed", Double.class), "V1", at("2026-12-17T08:05:00"), 11.5));

        assertEquals(asList(asList("V1", 11.5)), rows("SELECT Vehicle, Speed FROM TRANSMODEL.VehicleSpeed"));
        assertStatus(true);
    }

    @Test
    public void aFailingCallReportsStatusFalse() throws Exception
    {
        // Speed is typed as String here and carries "fast", where putVehicleSpeed takes a Double,
        // so the write fails.
        run("persistVehicleSpeed", false, new Tuple(new StreamSchema("vehicle", String.class, "time", Timestamp.class,
                "speed", String.class), "V1", at("2026-12-17T08:05:00"), "fast"));

        assertEquals(0, rows("SELECT * FROM TRANSMODEL.VehicleSpeed").size());
        assertStatus(false);
    }

    @Test
    public void aForecastIsWrittenUnderItsMonitoredJourneyWithADetailPerEta() throws Exception
    {
        run("persistForecast", true, forecast("DVJ1", at("2026-12-17T08:12:00")));

        // Both details sit under monitored journey 1 at offset 850.0, and ordering by stop puts S1
        // (08:02) before S2 (08:12).
        assertEquals(asList(asList(1L, 850.0, "2026-12-17 08:02:00"), asList(1L, 850.0, "2026-12-17 08:12:00")),
                rows(ESTIMATES + " ORDER BY d.Stop"));
        assertStatus(true);
    }

    @Test
    public void aForecastWithoutAMonitoredJourneyWritesNothing() throws Exception
    {
        // DVJ3 matches no monitored journey for DF1 and V1, so the lookup returns no row.
        run("persistForecast", true, forecast("DVJ3", at("2026-12-17T08:12:00")));

        assertEquals(0, rows("SELECT * FROM TRANSMODEL.EstimatedPassingTime").size());
        assertStatus(false);
    }

    @Test
    public void aForecastWhoseDetailFailsIsRolledBack() throws Exception
    {
        run("persistForecast", true, forecast("DVJ1", "soon"));

        // The header table is checked rather than the detail table: the failure at S2 must also
        // undo the header that was already written.
        assertEquals(0, rows("SELECT * FROM TRANSMODEL.EstimatedPassingTime").size());
        assertStatus(false);
    }

    @Test
    public void withoutPersistAForecastIsOnlyLookedUp() throws Exception
    {
        run("persistForecast", false, forecast("DVJ1", at("2026-12-17T08:12:00")));

        assertEquals(0, rows(ESTIMATES).size());
        assertStatus(true);
    }

    @Test
    public void aCachedForecastIsKeyedByTheJourneyAndVehicleIdsEvenWithoutPersist() throws Exception
    {
        run("persistForecastCache", false, forecast("DVJ1", at("2026-12-17T08:12:00")));

        // The cache is keyed by the journey id and the vehicle id, 1000 and 1, not by the
        // monitored journey id.
        assertEquals(asList(asList(1000L, 1L, 850.0)), rows("SELECT DatedVehicleJourneyRef, VehicleRef, JourneyOffset"
                + " FROM TRANSMODEL.VPCachedEstimatedPassingTime"));
        assertEquals(asList(asList(1000L, 1L, "S1"), asList(1000L, 1L, "S2")), rows("SELECT DatedVehicleJourneyRef, VehicleRef,"
                + " Stop FROM TRANSMODEL.VPCachedEstimatedPassingTimeDetail d ORDER BY d.Stop"));
        assertStatus(true);
    }
}
