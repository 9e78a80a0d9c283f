/*
 * Checks VehicleEstimateDBStore on a fresh sample database per test: a save replaces a vehicle's
 * estimates, a save that fails keeps the old ones, and a vehicle at its last stop goes back to
 * idle.
 */
package com.ibm.iit.ita.datareceiver;

import static com.ibm.iss.trans.vap.example.Example.query;
import static com.ibm.iss.trans.vap.example.Example.sampleDatabase;
import static com.ibm.iss.trans.vap.example.Example.utc;
import static org.junit.Assert.assertEquals;

import com.ibm.iss.trans.vap.db.ConnectionPool;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VehicleEstimateDBStoreTest
{
    /**
     * Compares only vehicle, stop and confidence, sorted so the expected lists have a fixed order.
     */
    private static final String ESTIMATES =
            "SELECT VEHICLEREF, STOPREF, CONFIDENCE FROM IOC.ITA_CURRENT_ESTIMATED_TIME e ORDER BY VEHICLEREF, STOPREF";

    /**
     * Builds an estimate on journey 1000 whose order equals the stop ref and whose departure
     * equals its arrival.
     */
    private static VehicleEstimateVO estimate(long vehicle, long stop, Timestamp arrival, double confidence)
    {
        return new VehicleEstimateVO(vehicle, 1000, stop, (int) stop, arrival, arrival, confidence, utc("2026-12-17T08:05:00"));
    }

    private static List<Object> row(Object... values)
    {
        return Arrays.asList(values);
    }

    @Test
    public void saveReplacesTheVehiclesEstimatesKeepingTheLaterOfTwoForOneStop() throws Exception
    {
        ConnectionPool pool = sampleDatabase("save");
        new VehicleEstimateDBStore().save(new ArrayList<VehicleEstimateVO>(Arrays.asList(
                estimate(1, 2, utc("2026-12-17T08:12:00"), 0.5),
                estimate(1, 2, utc("2026-12-17T08:14:00"), 0.9),
                estimate(2, 3, utc("2026-12-17T08:47:00"), 0.8))), pool);

        // Two estimates for vehicle 1 at stop 2 leave a single row with 0.9, and the sample's row
        // for vehicle 1 at stop 1 is gone.
        assertEquals(Arrays.asList(row(1L, 2L, 0.9), row(2L, 3L, 0.8)), query(pool, ESTIMATES));
        // The cast compares the stored arrival as text; it must be the later of the two arrivals.
        assertEquals(row("2026-12-17 08:14:00"), query(pool,
                "SELECT CAST(ESTIMATEDARRIVALTIME AS VARCHAR) FROM IOC.ITA_CURRENT_ESTIMATED_TIME WHERE VEHICLEREF = 1").get(0));
    }

    @Test
    public void aFailedSaveLeavesTheOldEstimates() throws Exception
    {
        ConnectionPool pool = sampleDatabase("rollback");
        new VehicleEstimateDBStore().save(new ArrayList<VehicleEstimateVO>(Arrays.asList(
                estimate(1, 2, utc("2026-12-17T08:12:00"), 0.9),
                estimate(1, 3, null, 0.9))), pool);

        // The null arrival of the second estimate makes the save fail, yet save returns without
        // throwing and the sample's single row remains.
        assertEquals(Arrays.asList(row(1L, 1L, 0.5)), query(pool, ESTIMATES));
    }

    @Test
    public void vehiclesAtTheirLastStopGoBackToIdle() throws Exception
    {
        ConnectionPool pool = sampleDatabase("idle");
        new VehicleEstimateDBStore().deleteVehicleatLastStop(new ArrayList<Long>(Arrays.asList(502L)), pool);

        // Only the listed vehicle 502 changes to IDLE; 501 stays in service.
        assertEquals(Arrays.asList(row(501L, "IN_SERVICE"), row(502L, "IDLE")),
                query(pool, "SELECT OBJECTID, STATUS FROM IOC.TARGET_TABLE_ITA_VEHICLE_LOCATION l ORDER BY OBJECTID"));
    }
}
