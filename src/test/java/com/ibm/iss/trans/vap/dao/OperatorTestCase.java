/*
 * Lets DAO tests run one tuple through DBOperator and then read the tables it wrote.
 */
package com.ibm.iss.trans.vap.dao;

import static com.ibm.iss.trans.vap.example.Example.query;
import static com.ibm.iss.trans.vap.example.Example.sampleDatabase;
import static com.ibm.iss.trans.vap.example.Example.start;

import com.ibm.iss.trans.vap.db.ConnectionPool;
import com.ibm.iss.trans.vap.db.DBOperator;
import com.ibm.streams.operator.OutputTuple;
import com.ibm.streams.operator.StreamSchema;
import com.ibm.streams.operator.StreamingOutput;
import com.ibm.streams.operator.Tuple;

import java.util.List;

import org.junit.Before;

/**
 * Runs DBOperator on a tuple, as the example does, each test on a new sample database.
 */
public abstract class OperatorTestCase
{
    /**
     * Counts instances across the tests, since JUnit creates a new instance for each test method.
     */
    private static int databases;

    /**
     * Names each instance's database operator1, operator2 and so on, so each test has its own.
     */
    private final String database = "operator" + ++databases;
    private ConnectionPool pool;

    @Before
    public void load() throws Exception
    {
        // Loaded before each test, so no test sees another's writes.
        pool = sampleDatabase(database);
    }

    protected static StreamingOutput<OutputTuple> port(Object... namesAndTypes)
    {
        return new StreamingOutput<OutputTuple>(new StreamSchema(namesAndTypes));
    }

    @SafeVarargs
    protected final void run(Class<? extends AbstractDAO> dao, String method, boolean persist, Tuple tuple,
            StreamingOutput<OutputTuple>... ports) throws Exception
    {
        // Uses the same name as the pool, so the operator's own pool reaches the database that
        // rows() reads.
        DBOperator operator = start(database, dao.getName(), method, persist, ports);
        operator.process(null, tuple);
        // Shutdown runs before the test reads ports or tables, so checks see the state after the
        // DAO detached.
        operator.shutdown();
    }

    protected List<List<Object>> rows(String sql) throws Exception
    {
        // Also runs updates that prepare data; those return an empty list.
        return query(pool, sql);
    }
}
