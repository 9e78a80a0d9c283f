/*
 * Calls the TRANSMODEL.getRouteLine stored procedure through getData with no input, passing the
 * port through.
 */
package com.ibm.iss.trans.vap.dao;

import com.ibm.iss.trans.vap.db.DBOperator;

public class BusRoute extends AbstractDAO
{
    public BusRoute(DBOperator op)
    {
        super(op);
    }

    public void getRouteLine(int port)
    {
        String SPName = "TRANSMODEL.getRouteLine";
        this.getData(SPName, null, port);
    }
}
