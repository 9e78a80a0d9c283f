package com.ibm.iss.trans.vap.db;

import com.ibm.iss.trans.vap.dao.AbstractDAO;
import com.ibm.streams.operator.AbstractOperator;
import com.ibm.streams.operator.Logging;
import com.ibm.streams.operator.OperatorContext;
import com.ibm.streams.operator.StreamingInput;
import com.ibm.streams.operator.Tuple;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Arrays;

/**
 * The stream operator that drives a DAO: each input tuple runs one public method of the DAO, on
 * connections from the operator's own pool.
 * 
 * Parameters: url, user and password (the database), dao (the AbstractDAO subclass to create),
 * method (the DAO's method that each tuple runs), persist and handleCLOB (true or false).
 * 
 * Output ports: when the method takes a port (an int parameter), port 0 carries its data and the
 * last port the status; otherwise the one port carries the status.
 */
public class DBOperator extends AbstractOperator
{
    public boolean _persist;
    private boolean _handleCLOB;
    private ConnectionPool _pool;
    private Method _method;
    private AbstractDAO _dao;
    private Logging _logger = new Logging("DBOperator");

    @Override
    public void initialize(OperatorContext context) throws Exception
    {
        super.initialize(context);
        _pool = new ConnectionPool(context.getParameter("url"), context.getParameter("user"),
                context.getParameter("password"));
        _persist = Boolean.parseBoolean(context.getParameter("persist"));
        _handleCLOB = Boolean.parseBoolean(context.getParameter("handleCLOB"));
        Class<?> daoClass = Class.forName(context.getParameter("dao"));
        for (Method method : daoClass.getMethods())
        {
            if (method.getName().equals(context.getParameter("method")))
                _method = method;
        }
        _dao = (AbstractDAO) daoClass.getConstructor(DBOperator.class).newInstance(this);
    }

    @Override
    public void process(StreamingInput<Tuple> stream, Tuple tuple) throws Exception
    {
        process(_dao, new Object[] { tuple }, false);
    }

    /**
     * Runs the operator's method on the DAO: a Tuple parameter gets the tuple in args, an int
     * parameter the data port 0. Unless inCall, the args go through the DAO's call(), which comes
     * back here with inCall true.
     */
    public void process(AbstractDAO dao, Object[] args, boolean inCall) throws Exception
    {
        if (!inCall)
        {
            dao.beginCall(args);
            dao.call();
            return;
        }
        Class<?>[] types = _method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++)
        {
            values[i] = (types[i] == int.class) ? 0 : args[0];
        }
        _method.invoke(dao, values);
    }

    public Connection getConnection()
    {
        return _pool.getConnection(null, "DBOperator");
    }

    public void reclaimConnection(Connection connection)
    {
        _pool.reclaimConnection(connection, "DBOperator");
    }

    public Logging getLogger()
    {
        return _logger;
    }

    public boolean handleCLOB()
    {
        return _handleCLOB;
    }

    /**
     * True when the method takes a data port.
     */
    public boolean existOutput()
    {
        return Arrays.asList(_method.getParameterTypes()).contains(int.class);
    }

    @Override
    public void shutdown() throws Exception
    {
        _dao.detach();
        super.shutdown();
    }
}
