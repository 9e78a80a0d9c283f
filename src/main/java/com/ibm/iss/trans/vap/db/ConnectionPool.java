package com.ibm.iss.trans.vap.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;

/**
 * A pool of JDBC connections to one database. A reclaimed connection is handed out again while
 * it is valid. A connection that can't be opened is logged and handed out as null.
 */
public class ConnectionPool
{
    private static Logger logger = Logger.getLogger("ConnectionPool");

    private final String url;
    private final String user;
    private final String password;
    private final Deque<Connection> idle = new ArrayDeque<Connection>();

    public ConnectionPool(String url, String user, String password)
    {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * @param schema the schema to set on the connection, or null to leave it as it is
     * @param owner  who takes the connection, for the log
     */
    public synchronized Connection getConnection(String schema, String owner)
    {
        try
        {
            Connection con = idle.poll();
            if (con == null || !con.isValid(0))
                con = DriverManager.getConnection(url, user, password);
            if (schema != null)
                con.setSchema(schema);
            logger.trace(owner + " takes " + con);
            return con;
        }
        catch (SQLException e)
        {
            logger.error("No connection to " + url + " for " + owner, e);
            return null;
        }
    }

    public synchronized void reclaimConnection(Connection con, String owner)
    {
        logger.trace((owner == null ? "" : owner + " ") + "gives back " + con);
        if (con != null)
            idle.push(con);
    }
}
