/*
 * Runs BusRoute.getRouteLine through DBOperator with one port and checks that the sample's route
 * lines reach it as data tuples.
 */
package com.ibm.iss.trans.vap.dao;

import static org.junit.Assert.assertEquals;

import com.ibm.streams.operator.OutputTuple;
import com.ibm.streams.operator.StreamSchema;
import com.ibm.streams.operator.StreamingOutput;
import com.ibm.streams.operator.Tuple;

import org.junit.Test;

public class BusRouteTest extends OperatorTestCase
{
    @Test
    public void theRouteLinesGoToTheDataPort() throws Exception
    {
        StreamingOutput<OutputTuple> routes = port("routeId", Long.class, "routeName", String.class, "lineId", Long.class,
                "lineName", String.class);
        // With a method that takes a data port and a single port, that port is the data port and
        // gets no status.
        run(BusRoute.class, "getRouteLine", false, new Tuple(new StreamSchema("line", String.class), "all"), routes);

        // Each route line is one tuple, and WINDOW_MARKER follows them to end the batch.
        assertEquals("[{routeId=10, routeName=Line 1 outbound, lineId=1, lineName=Line 1},"
                + " {routeId=20, routeName=Line 2 outbound, lineId=2, lineName=Line 2}, WINDOW_MARKER]",
                routes.getSubmitted().toString());
    }
}
