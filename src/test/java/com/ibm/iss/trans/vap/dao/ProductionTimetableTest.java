/*
 * Runs ProductionTimetable methods through DBOperator on a fresh sample database and checks both
 * the tuples on the ports and the rows written. Methods that take a data port get it first and the
 * status port last, unless only the data port is passed. The other methods get only a status port,
 * whose tuple repeats the input's key with a true or false result.
 */
package com.ibm.iss.trans.vap.dao;

import static com.ibm.iss.trans.vap.example.Example.at;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ibm.streams.operator.OutputTuple;
import com.ibm.streams.operator.StreamSchema;
import com.ibm.streams.operator.StreamingOutput;
import com.ibm.streams.operator.Tuple;
import com.ibm.streams.operator.types.Timestamp;

import java.util.List;

import org.junit.Test;

public class ProductionTimetableTest extends OperatorTestCase
{
    /**
     * A journey shape: the journey and its date, its mileage, and lists of LINK, MILESTONE and
     * STOP tuples.
     */
    private static final StreamSchema SHAPE = new StreamSchema("datedVehicleJourneyRef", String.class, "date", String.class,
            "mileAge", Double.class, "stopLinks", List.class, "mileStoneOffsets", List.class, "stops", List.class);
    private static final StreamSchema LINK = new StreamSchema("fromStop", String.class, "toStop", String.class, "length", Double.class);
    private static final StreamSchema MILESTONE = new StreamSchema("stop", String.class, "offset", Double.class);
    private static final StreamSchema STOP = new StreamSchema("stop", String.class, "order", Integer.class);

    /**
     * Kept as names and types rather than a schema because port builds the schema from them.
     */
    private static final Object[] TIMETABLE = { "datedVehicleJourneyRef", String.class, "stop", String.class, "order",
            Integer.class, "aimedArrivalTime", Timestamp.class, "aimedDepartureTime", Timestamp.class };
    /**
     * Asks for one line's passing times between from and to.
     */
    private static final StreamSchema CLAUSE = new StreamSchema("line", String.class, "from", Timestamp.class, "to",
            Timestamp.class);

    /**
     * Status port for the journey-keyed tests; the timetable test declares its own, keyed by line.
     */
    private final StreamingOutput<OutputTuple> status = port("datedVehicleJourneyRef", String.class, "status", Boolean.class);

    /**
     * One link from S1 to S2 of length 850.0, milestones at 0.0 and 850.0 so the last ends at the
     * link's length, and stops S1 and S2 in order 1 and 2.
     */
    private static Tuple shape(String journey)
    {
        return new Tuple(SHAPE, journey, "2026-12-17", 12.4, asList(new Tuple(LINK, "S1", "S2", 850.0)),
                asList(new Tuple(MILESTONE, "S1", 0.0), new Tuple(MILESTONE, "S2", 850.0)),
                asList(new Tuple(STOP, "S1", 1), new Tuple(STOP, "S2", 2)));
    }

    @Test
    public void theLinesPassingTimesWithinTheWindowGoToTheDataPort() throws Exception
    {
        StreamingOutput<OutputTuple> timetable = port(TIMETABLE);
        StreamingOutput<OutputTuple> status = port("line", String.class, "status", Boolean.class);
        // Clears the aimed arrival of journey 1000 at stop 2, which shows up below as DVJ1 at S2,
        // so the data port must carry a null time.
        rows("UPDATE TRANSMODEL.TargetPassingTime SET AimedArrivalTime = NULL WHERE DatedVehicleJourneyRef = 1000 AND StopRef = 2");
        // Line L1 over 08:00 to 08:59; the timetable port comes first as data port and status
        // last.
        run(ProductionTimetable.class, "executeQuery", false, new Tuple(CLAUSE, "L1", at("2026-12-17T08:00:00"),
                at("2026-12-17T08:59:00")), timetable, status);

        // DVJ1's two stops in order, the cleared arrival as null and the times in UTC, then
        // WINDOW_MARKER.
        assertEquals("[{datedVehicleJourneyRef=DVJ1, stop=S1, order=1, aimedArrivalTime=2026-12-17T08:00:00Z,"
                + " aimedDepartureTime=2026-12-17T08:01:00Z}, {datedVehicleJourneyRef=DVJ1, stop=S2, order=2,"
                + " aimedArrivalTime=null, aimedDepartureTime=2026-12-17T08:11:00Z}, WINDOW_MARKER]",
                timetable.getSubmitted().toString());
        // One status tuple for the line, not one per row.
        assertEquals("[{line=L1, status=true}]", status.getSubmitted().toString());
    }

    @Test
    public void aDataMethodsOnlyPortGetsNoStatus() throws Exception
    {
        StreamingOutput<OutputTuple> timetable = port(TIMETABLE);
        run(ProductionTimetable.class, "executeQuery", false, new Tuple(CLAUSE, "L2", at("2026-12-17T08:00:00"),
                at("2026-12-17T08:59:00")), timetable);

        // Two passing times of L2 plus WINDOW_MARKER; with no second port no status tuple is sent.
        assertEquals(3, timetable.getSubmitted().size());
        // The second tuple is S3, the second stop of L2's journey.
        assertEquals("S3", ((Tuple) timetable.getSubmitted().get(1)).getObject("stop"));
    }

    @Test
    public void journeyPatternsAreRefreshedWithoutParameters() throws Exception
    {
        // The value all only carries the key into the status tuple.
        run(ProductionTimetable.class, "refreshJourneyPattern", false, new Tuple(new StreamSchema("datedVehicleJourneyRef",
                String.class), "all"), status);

        // Patterns 100 and 200 each get their stops with their order: S1 and S2 for 100, S1 and S3
        // for 200.
        assertEquals(asList(asList(100L, 1L, 1), asList(100L, 2L, 2), asList(200L, 1L, 1), asList(200L, 3L, 2)),
                rows("SELECT * FROM TRANSMODEL.StopPointInJourneyPattern s ORDER BY s.JourneyPatternRef, s.StopOrder"));
        assertEquals("[{datedVehicleJourneyRef=all, status=true}]", status.getSubmitted().toString());
    }

    @Test
    public void theShapeIdOfAJourneyIsRecorded() throws Exception
    {
        run(ProductionTimetable.class, "updateShapeID", false, new Tuple(new StreamSchema("datedVehicleJourneyRef",
                String.class, "shapeId", Long.class), "DVJ1", 7L), status);

        // One row joins the journey's external id to shape 7.
        assertEquals(asList(asList("DVJ1", 7L)), rows("SELECT * FROM TRANSMODEL.DatedVehicleJourneyShape"));
        assertEquals("[{datedVehicleJourneyRef=DVJ1, status=true}]", status.getSubmitted().toString());
    }

    @Test
    public void aJourneyShapeIsWrittenWithItsLinksMilestonesAndStops() throws Exception
    {
        StreamingOutput<OutputTuple> shape = port("id", Long.class, "datedVehicleJourneyRef", String.class,
                "date", java.sql.Date.class, "mileAge", Double.class, "journeyPatternRef", Long.class);
        run(ProductionTimetable.class, "createJourneyShape", false, shape("DVJ1"), shape, status);

        // The new shape gets id 1 and DVJ1's pattern 100, and the date arrives as a java.sql.Date.
        assertEquals("[{id=1, datedVehicleJourneyRef=DVJ1, date=2026-12-17, mileAge=12.4, journeyPatternRef=100}]",
                shape.getSubmitted().toString());
        // The link is stored under shape id 1.
        assertEquals(asList(asList(1L, "S1", "S2", 850.0)), rows("SELECT * FROM TRANSMODEL.JourneyShapeDetail"));
        // Milestones and stops are stored under the pattern 100, not under the shape.
        assertEquals(asList(asList(100L, "S1", 0.0), asList(100L, "S2", 850.0)),
                rows("SELECT * FROM TRANSMODEL.Milestone m ORDER BY m.MilestoneOffset"));
        assertEquals(asList(asList(100L, "S1", 1), asList(100L, "S2", 2)),
                rows("SELECT * FROM TRANSMODEL.StopPointInJourneyShapeInJP s ORDER BY s.StopOrder"));
        assertEquals("[{datedVehicleJourneyRef=DVJ1, status=true}]", status.getSubmitted().toString());
    }

    @Test
    public void theShapeOfAnUnknownJourneyWritesNothing() throws Exception
    {
        StreamingOutput<OutputTuple> shape = port("id", Long.class);
        // An unknown journey writes no shape and no milestones, and its status is false.
        run(ProductionTimetable.class, "createJourneyShape", false, shape("DVJ9"), shape, status);

        assertEquals(0, shape.getSubmitted().size());
        assertEquals(0, rows("SELECT * FROM TRANSMODEL.Milestone").size());
        assertEquals("[{datedVehicleJourneyRef=DVJ9, status=false}]", status.getSubmitted().toString());
    }
}
