package transmodel;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Stand-in for the stored procedures of the transport-model database, which can't be had here:
 * H2 Java functions, registered by transmodel.sql, doing their work on its tables. Their
 * parameters are what the DAOs bind, in order: the key that a detail row is written under, then
 * the tuple's attributes. Before each execution, H2 calls a function that returns a ResultSet
 * once more, with a connection whose URL is jdbc:columnlist:connection, to learn its columns;
 * such a function writes nothing on that call.
 */
public class Procedures
{
    public static void putVehicleDetecting(Connection conn, String vehicle, Timestamp time, Double latitude, Double longitude)
            throws SQLException
    {
        update(conn, "INSERT INTO TRANSMODEL.VehicleDetecting VALUES (?, ?, ?, ?)", vehicle, time, latitude, longitude);
    }

    public static void putObservedPassingTime(Connection conn, String datedVehicleJourneyRef, String vehicle, String stop,
            Double offset, Timestamp time) throws SQLException
    {
        update(conn, "INSERT INTO TRANSMODEL.ObservedPassingTime VALUES (?, ?, ?, ?, ?)", datedVehicleJourneyRef, vehicle, stop,
                offset, time);
    }

    /**
     * Keeps the last location of each vehicle.
     */
    public static void putVPCachedVehicleLocation(Connection conn, String datedVehicleJourneyRef, String vehicle, String stop,
            Double offset, Timestamp time) throws SQLException
    {
        update(conn, "MERGE INTO TRANSMODEL.VPCachedVehicleLocation VALUES (?, ?, ?, ?, ?)", datedVehicleJourneyRef, vehicle,
                stop, offset, time);
    }

    public static void putVehicleSpeed(Connection conn, String vehicle, Timestamp time, Double speed) throws SQLException
    {
        update(conn, "INSERT INTO TRANSMODEL.VehicleSpeed VALUES (?, ?, ?)", vehicle, time, speed);
    }

    /**
     * The id of the monitored journey of the given journey, data frame and vehicle (ExtIds); no
     * row when none matches. The offset does not take part.
     */
    public static ResultSet getMonitoredVehicleJourney(Connection conn, String datedVehicleJourneyRef, String dataFrameRef,
            String vehicle, Double offset) throws SQLException
    {
        return monitoredVehicleJourney(conn, "m.Id", datedVehicleJourneyRef, dataFrameRef, vehicle);
    }

    /**
     * The ids of the journey and the vehicle of that monitored journey, which key its cached
     * forecast.
     */
    public static ResultSet initVPCachedEstimatedPassingTime(Connection conn, String datedVehicleJourneyRef,
            String dataFrameRef, String vehicle, Double offset) throws SQLException
    {
        return monitoredVehicleJourney(conn, "m.DatedVehicleJourneyRef, m.VehicleRef", datedVehicleJourneyRef, dataFrameRef,
                vehicle);
    }

    private static ResultSet monitoredVehicleJourney(Connection conn, String columns, String datedVehicleJourneyRef,
            String dataFrameRef, String vehicle) throws SQLException
    {
        return query(conn, "SELECT " + columns + " FROM TRANSMODEL.MonitoredVehicleJourney m"
                + " JOIN TRANSMODEL.DatedVehicleJourney dvj ON dvj.Id = m.DatedVehicleJourneyRef"
                + " JOIN TRANSMODEL.Vehicle v ON v.Id = m.VehicleRef WHERE dvj.ExtId = ? AND m.DataFrameRef = ? AND v.ExtId = ?",
                datedVehicleJourneyRef, dataFrameRef, vehicle);
    }

    /**
     * Writes the forecast of a monitored journey and returns its row, the journey's id first.
     */
    public static ResultSet putEstimatedPassingTime(Connection conn, Long monitoredVehicleJourneyRef, Double offset,
            Timestamp time, Timestamp forecastTime) throws SQLException
    {
        if (!columnList(conn))
            update(conn, "MERGE INTO TRANSMODEL.EstimatedPassingTime VALUES (?, ?, ?, ?)", monitoredVehicleJourneyRef, offset,
                    time, forecastTime);
        return query(conn, "SELECT * FROM TRANSMODEL.EstimatedPassingTime WHERE MonitoredVehicleJourneyRef = ?",
                monitoredVehicleJourneyRef);
    }

    public static void putEstimatedPassingTimeDetail(Connection conn, Long monitoredVehicleJourneyRef, String stop,
            Timestamp expectedArrivalTime, Timestamp expectedDepartureTime) throws SQLException
    {
        update(conn, "MERGE INTO TRANSMODEL.EstimatedPassingTimeDetail VALUES (?, ?, ?, ?)", monitoredVehicleJourneyRef, stop,
                expectedArrivalTime, expectedDepartureTime);
    }

    /**
     * Writes the cached forecast of a journey's vehicle and returns its row, the two ids first.
     */
    public static ResultSet putVPCachedEstimatedPassingTime(Connection conn, Long datedVehicleJourneyRef, Long vehicleRef,
            Double offset, Timestamp time, Timestamp forecastTime) throws SQLException
    {
        if (!columnList(conn))
            update(conn, "MERGE INTO TRANSMODEL.VPCachedEstimatedPassingTime VALUES (?, ?, ?, ?, ?)", datedVehicleJourneyRef,
                    vehicleRef, offset, time, forecastTime);
        return query(conn, "SELECT * FROM TRANSMODEL.VPCachedEstimatedPassingTime WHERE DatedVehicleJourneyRef = ? AND VehicleRef = ?",
                datedVehicleJourneyRef, vehicleRef);
    }

    public static void putVPCachedEstimatedPassingTimeDetail(Connection conn, Long datedVehicleJourneyRef, Long vehicleRef,
            String stop, Timestamp expectedArrivalTime, Timestamp expectedDepartureTime) throws SQLException
    {
        update(conn, "MERGE INTO TRANSMODEL.VPCachedEstimatedPassingTimeDetail VALUES (?, ?, ?, ?, ?)", datedVehicleJourneyRef,
                vehicleRef, stop, expectedArrivalTime, expectedDepartureTime);
    }

    /**
     * The aimed passing times of the line's journeys (by ExtIds) that depart within the window.
     */
    public static ResultSet getProductionTimetable(Connection conn, String line, Timestamp from, Timestamp to)
            throws SQLException
    {
        return query(conn, "SELECT dvj.ExtId, sp.ExtId, tpt.Order, tpt.AimedArrivalTime, tpt.AimedDepartureTime"
                + " FROM TRANSMODEL.TargetPassingTime tpt JOIN TRANSMODEL.DatedVehicleJourney dvj ON dvj.Id = tpt.DatedVehicleJourneyRef"
                + " JOIN TRANSMODEL.StopPoint sp ON sp.Id = tpt.StopRef JOIN TRANSMODEL.JourneyPattern jp ON jp.Id = dvj.JourneyPatternRef"
                + " JOIN TRANSMODEL.Route r ON r.Id = jp.RouteRef JOIN TRANSMODEL.Line l ON l.Id = r.LineRef"
                + " WHERE l.ExtId = ? AND tpt.AimedDepartureTime BETWEEN ? AND ? ORDER BY dvj.ExtId, tpt.Order", line, from, to);
    }

    /**
     * Derives the stops of each journey pattern, in order, from its journeys' passing times.
     */
    public static void refreshJourneyPattern(Connection conn) throws SQLException
    {
        update(conn, "DELETE FROM TRANSMODEL.StopPointInJourneyPattern");
        update(conn, "INSERT INTO TRANSMODEL.StopPointInJourneyPattern SELECT DISTINCT dvj.JourneyPatternRef, tpt.StopRef,"
                + " tpt.Order FROM TRANSMODEL.TargetPassingTime tpt"
                + " JOIN TRANSMODEL.DatedVehicleJourney dvj ON dvj.Id = tpt.DatedVehicleJourneyRef");
    }

    public static void putDatedVehicleJourneyShape(Connection conn, String datedVehicleJourneyRef, Long shapeRef)
            throws SQLException
    {
        update(conn, "MERGE INTO TRANSMODEL.DatedVehicleJourneyShape VALUES (?, ?)", datedVehicleJourneyRef, shapeRef);
    }

    /**
     * Writes the shape of a journey (by ExtId) for a date and returns its row: its id, which keys
     * the shape details, first; its journey pattern, which keys the milestones and stop points,
     * fifth.
     */
    public static ResultSet putJourneyShape(Connection conn, String datedVehicleJourneyRef, Date date, Double mileAge)
            throws SQLException
    {
        if (!columnList(conn))
            update(conn, "INSERT INTO TRANSMODEL.JourneyShape (DatedVehicleJourneyRef, ShapeDate, MileAge, JourneyPatternRef)"
                    + " SELECT ExtId, ?, ?, JourneyPatternRef FROM TRANSMODEL.DatedVehicleJourney WHERE ExtId = ?", date, mileAge,
                    datedVehicleJourneyRef);
        return query(conn, "SELECT * FROM TRANSMODEL.JourneyShape WHERE Id = (SELECT MAX(Id) FROM TRANSMODEL.JourneyShape"
                + " WHERE DatedVehicleJourneyRef = ? AND ShapeDate = ?)", datedVehicleJourneyRef, date);
    }

    public static void putJourneyShapeDetail(Connection conn, Long journeyShapeRef, String fromStop, String toStop,
            Double length) throws SQLException
    {
        update(conn, "INSERT INTO TRANSMODEL.JourneyShapeDetail VALUES (?, ?, ?, ?)", journeyShapeRef, fromStop, toStop, length);
    }

    public static void putMilestone(Connection conn, Long journeyPatternRef, String stop, Double offset) throws SQLException
    {
        update(conn, "INSERT INTO TRANSMODEL.Milestone VALUES (?, ?, ?)", journeyPatternRef, stop, offset);
    }

    public static void putStopPointInJourneyShapeInJP(Connection conn, Long journeyPatternRef, String stop, Integer order)
            throws SQLException
    {
        update(conn, "INSERT INTO TRANSMODEL.StopPointInJourneyShapeInJP VALUES (?, ?, ?)", journeyPatternRef, stop, order);
    }

    /**
     * Each route with its line.
     */
    public static ResultSet getRouteLine(Connection conn) throws SQLException
    {
        return query(conn, "SELECT r.Id, r.Name, l.Id, l.Name FROM TRANSMODEL.Route r JOIN TRANSMODEL.Line l ON l.Id = r.LineRef"
                + " ORDER BY r.Id");
    }

    private static boolean columnList(Connection conn) throws SQLException
    {
        return conn.getMetaData().getURL().equals("jdbc:columnlist:connection");
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... values) throws SQLException
    {
        PreparedStatement statement = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i]);
        return statement;
    }

    private static void update(Connection conn, String sql, Object... values) throws SQLException
    {
        try (PreparedStatement statement = prepare(conn, sql, values))
        {
            statement.executeUpdate();
        }
    }

    private static ResultSet query(Connection conn, String sql, Object... values) throws SQLException
    {
        return prepare(conn, sql, values).executeQuery();
    }
}
