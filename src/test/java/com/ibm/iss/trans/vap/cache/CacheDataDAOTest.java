/*
 * Checks what CacheDataDAO loads from the sample database: how each kind of entry is keyed, which
 * values it carries, what single look-ups give for missing or unknown ids, and that a failing
 * query still gives its connection back. The DAO is built once for the class and every test only
 * reads through it, so they can share it.
 */
package com.ibm.iss.trans.vap.cache;

import static com.ibm.iss.trans.vap.example.Example.sampleDatabase;
import static com.ibm.iss.trans.vap.example.Example.utc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.iss.trans.vap.cache.data.CacheData;
import com.ibm.iss.trans.vap.cache.data.CacheDataId;
import com.ibm.iss.trans.vap.cache.data.CacheDataList;
import com.ibm.iss.trans.vap.cache.data.CacheQueryParameters;
import com.ibm.iss.trans.vap.db.ConnectionPool;

import java.sql.Connection;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

public class CacheDataDAOTest
{
    /**
     * Loaded once in load before any test; no test writes through it.
     */
    private static CacheDataDAO cache;

    @BeforeClass
    public static void load() throws Exception
    {
        cache = new CacheDataDAO(sampleDatabase("cache"));
    }

    /**
     * Puts an id in each slot that is given and null in the others; ids(null, "S3", null) asks for
     * stop S3 only.
     */
    private static CacheQueryParameters ids(String dvj, String stop, String vehicle)
    {
        return new CacheQueryParameters(dvj == null ? null : new CacheDataId(dvj, null),
                stop == null ? null : new CacheDataId(stop, null), vehicle == null ? null : new CacheDataId(vehicle, null));
    }

    @Test
    public void journeysAreKeyedByExtIdWithTheirPatternAndLine() throws Exception
    {
        CacheDataList all = cache.getAllDatedVehiclesJourneys();
        // The sample has three journeys, listed with DVJ3 last; values are read by upper-case
        // names such as LINE_EXT_ID.
        assertEquals(3, all.size());
        assertEquals("DVJ3", all.get(2).getId().getId());
        assertEquals("L2", all.get(2).getValue("LINE_EXT_ID"));

        CacheData journey = cache.getDatedVehiclesJourney(ids("DVJ2", null, null));
        assertEquals("DVJ2", journey.getId().getId());
        // Numeric ids come back as text: the journey's id is "1001", not a number.
        assertEquals("1001", journey.getValue("DATED_VEHICLE_JOURNEY_ID"));
        assertEquals("JP1", journey.getValue("JOURNEY_PATTERN_EXT_ID"));
        assertEquals("Line 1", journey.getValue("LINE_NAME"));
    }

    @Test
    public void stopsAreKeyedByJourneyAndStopWithUtcAimedTimesAndTheLastStop() throws Exception
    {
        CacheDataList all = cache.getAllStops();
        // Six entries, each keyed by a journey and one of its stops.
        assertEquals(6, all.size());

        CacheData stop = cache.getStop(ids(null, "S3", null));
        // A stop is found by its own id but keyed with its journey first and the stop as pair id,
        // so S3 gives DVJ3/S3.
        assertEquals("DVJ3", stop.getId().getId());
        assertEquals("S3", stop.getId().getPairId());
        assertEquals("Harbour", stop.getValue("STOP_NAME"));
        // Aimed times equal utc(...), the same wall-clock text read as UTC.
        assertEquals(utc("2026-12-17T08:45:00"), stop.getValue("TPT_AIMED_ARRIVAL_TIME"));
        assertEquals(utc("2026-12-17T08:46:00"), stop.getValue("TPT_AIMED_DEPARTURE_TIME"));
        // LAST_STOP_EXT_ID names the journey's last stop, which for DVJ3 is S3 itself.
        assertEquals("S3", stop.getValue("LAST_STOP_EXT_ID"));
    }

    @Test
    public void vehiclesAreKeyedByExtId() throws Exception
    {
        assertEquals(2, cache.getAllVehicles().size());
        CacheData vehicle = cache.getVehicle(ids(null, null, "V2"));
        assertEquals("V2", vehicle.getId().getId());
        assertEquals("2", vehicle.getValue("VEHICLE_ID"));
        assertEquals("CD-456", vehicle.getValue("VEHICLE_REGISTRATION_NUMBER"));
    }

    @Test
    public void systemPropertiesAreFoundByIdAndKeyedByName() throws Exception
    {
        CacheDataList all = cache.getAllSysProp();
        // Whole-set entries are keyed by property name, not by numeric id, so the first entry's id
        // is cache.refresh.
        assertEquals("cache.refresh", all.get(0).getId().getId());

        // The single look-up takes the numeric id as text: "2" finds forecast.horizon.
        CacheData property = cache.getSysProp("2");
        assertEquals("forecast.horizon", property.getId().getId());
        assertEquals("forecast", property.getValue("GROUP"));
        assertEquals("60", property.getValue("VALUE"));
    }

    @Test
    public void vehicleLocationRowsAreKeyedById() throws Exception
    {
        // Vehicle location rows are keyed by their row id; the second has id "2" and carries
        // object id 502 as text.
        CacheData location = cache.getObjectID().get(1);
        assertEquals("2", location.getId().getId());
        assertEquals("502", location.getValue("OBJECT_ID"));
        assertEquals("V2", location.getValue("EXT_ID"));
    }

    @Test
    public void missingParametersGiveNullAndUnknownIdsAnEmptyEntry() throws Exception
    {
        // Null parameters, an empty own slot, a null id and a null property id all give null
        // rather than an entry.
        assertNull(cache.getDatedVehiclesJourney(null));
        assertNull(cache.getDatedVehiclesJourney(ids(null, "S1", "V1")));
        assertNull(cache.getStop(new CacheQueryParameters(null, new CacheDataId(null, null), null)));
        assertNull(cache.getVehicle(ids("DVJ1", "S1", null)));
        assertNull(cache.getSysProp(null));

        // An id that matches nothing still gives an entry, with a null id and no values.
        assertNull(cache.getDatedVehiclesJourney(ids("DVJ9", null, null)).getId());
        assertNull(cache.getStop(ids(null, "S9", null)).getValue("STOP_ID"));
        assertNull(cache.getVehicle(ids(null, null, "V9")).getId());
        assertNull(cache.getSysProp("9").getId());
    }

    @Test
    public void aFailedQueryGivesItsConnectionBack() throws Exception
    {
        final int[] taken = { 0 };
        // A pool on an in-memory database without the sample tables, so every query fails; the
        // overrides count connections taken minus connections given back.
        CacheDataDAO empty = new CacheDataDAO(new ConnectionPool("jdbc:h2:mem:", "sa", "")
        {
            public Connection getConnection(String schema, String owner)
            {
                taken[0]++;
                return super.getConnection(schema, owner);
            }

            public void reclaimConnection(Connection con, String owner)
            {
                taken[0]--;
                super.reclaimConnection(con, owner);
            }
        });
        // Tries each of the nine look-ups, whole-set and single, in turn.
        for (Callable<?> get : Arrays.<Callable<?>>asList(empty::getAllDatedVehiclesJourneys, empty::getAllStops,
                empty::getAllVehicles, empty::getObjectID, empty::getAllSysProp, () -> empty.getDatedVehiclesJourney(ids("DVJ1", null, null)),
                () -> empty.getStop(ids(null, "S1", null)), () -> empty.getVehicle(ids(null, null, "V1")), () -> empty.getSysProp("1")))
        {
            try
            {
                get.call();
                // Reached only when the call does not throw, which fails the test.
                fail();
            }
            catch (CacheException e)
            {
                // Zero after each call means every connection the failed query took was given
                // back.
                assertEquals(0, taken[0]);
            }
        }
    }
}
