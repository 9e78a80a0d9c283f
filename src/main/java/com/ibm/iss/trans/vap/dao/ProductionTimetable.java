/*
 * Wraps the timetable and journey-shape stored procedures behind AbstractDAO helpers; each method
 * picks a procedure name and passes the tuple, and the port where one is given. Simple calls go to
 * executeSimpleData or persistSimpleData. createJourneyShape instead passes a static master-slave
 * handler that names a master procedure, its tuple attributes and three detail procedures keyed by
 * name.
 */
package com.ibm.iss.trans.vap.dao;

import com.ibm.iss.trans.vap.db.DBOperator;
import com.ibm.streams.operator.Tuple;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProductionTimetable extends AbstractDAO
{
    public ProductionTimetable(DBOperator op)
    {
        super(op);
    }
    
    public void executeQuery(Tuple clause, int port)
    {
        String SPName = "Transmodel.getProductionTimetable";
        this.executeSimpleData(SPName, clause, port);
    }
    
    public void refreshJourneyPattern(Tuple input)
    {
        String SPName = "Transmodel.refreshJourneyPattern"; CallableStatement cs = null;
        // The extra true argument selects a persistSimpleData overload that updateShapeID does not
        // use.
        this.persistSimpleData(SPName, input, true, cs);
            
        try
        {
            if (cs != null) cs.close();
        }
        catch (Exception ex)
        {}
    }
    
    public void updateShapeID(Tuple input)
    {
        String SPName = "Transmodel.putDatedVehicleJourneyShape"; CallableStatement cs = null;
        this.persistSimpleData(SPName, input, cs);
            
        try
        {
            if (cs != null) cs.close();
        }
        catch (Exception ex)
        {}
    }
    
    /**
     * Static and stateless, so one instance serves every ProductionTimetable; each method builds
     * fresh collections on every call.
     */
    private static MasterSlaveHandler _journeyShapeMasterSlaveHandler = new MasterSlaveHandler()
    {
        @Override
        public String getMasterSpName()
        {
            return "TRANSMODEL.putJourneyShape";
        }

        @Override
        public List<String> getMasterAttributeNames()
        {
            // A LinkedList keeps the three master attribute names in this fixed order.
            List<String> list = new LinkedList<String>();
            list.add("datedVehicleJourneyRef");
            list.add("date");
            list.add("mileAge");
            return list;
        }

        @Override
        public Map<String, Object> getMasterKeyValue(ResultSet masterRS)
                throws Exception
        {
            // Uses column 1 of the master result for the shape-detail procedure and column 5 for
            // both the milestone and the stop-point procedures; the keys are the same three
            // procedure names used in getSlaveMetadata.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TRANSMODEL.putJourneyShapeDetail", masterRS.getObject(1));
            map.put("TRANSMODEL.putMilestone", masterRS.getObject(5));
            map.put("TRANSMODEL.putStopPointInJourneyShapeInJP", masterRS.getObject(5));
            return map;
        }

        @Override
        public Map<String, String> getSlaveMetadata()
        {
            // Pairs each detail procedure with a tuple attribute name: stopLinks, mileStoneOffsets
            // and stops.
            Map<String, String> meta = new HashMap<String, String>();
            meta.put("TRANSMODEL.putJourneyShapeDetail", "stopLinks");
            meta.put("TRANSMODEL.putMilestone", "mileStoneOffsets");
            meta.put("TRANSMODEL.putStopPointInJourneyShapeInJP", "stops");
            return meta;
        }
        
    };
    
    public void createJourneyShape(Tuple input, int port)
    {
        this.executeComplexData(input, _journeyShapeMasterSlaveHandler, port);
    }
}
