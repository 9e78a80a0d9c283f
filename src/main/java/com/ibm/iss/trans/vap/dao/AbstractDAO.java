/*
 * Maps stream tuples onto JDBC stored-procedure calls and turns their results back into output
 * tuples for a Streams operator. Each call checks the connection, builds or reuses a cached
 * CallableStatement keyed by procedure name, binds master-key values and then tuple or array
 * values in order, and executes it. Result rows go to a chosen output port, and a status tuple
 * with a success flag goes to a status port. Master-slave work runs an optional init procedure,
 * then a master procedure and batched slave procedures inside one transaction. beginCall stores
 * arguments that call() later hands to the operator.
 */
package com.ibm.iss.trans.vap.dao;

import com.ibm.iss.trans.vap.db.DBOperator;
import com.ibm.streams.operator.Logging;
import com.ibm.streams.operator.OutputTuple;
import com.ibm.streams.operator.StreamSchema;
import com.ibm.streams.operator.StreamingData;
import com.ibm.streams.operator.StreamingOutput;
import com.ibm.streams.operator.Tuple;
import com.ibm.streams.operator.types.Timestamp;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Runs as a Callable so the operator can invoke it; call() passes the arguments set by beginCall
 * back to the operator's process method.
 */
public class AbstractDAO implements Callable<Object>
{

	public static final String COPYRIGHT = 
		"\n\nLicensed Materials - Property of Example Corp\n\n" 
			+ "5725D70\n\n(C) Copyright Example Corp. 2012 All Rights Reserved\n\n" 
			+ "US Government Users Restricted Rights - Use, duplication or\n" 
			+ "disclosure restricted by GSA ADP Schedule Contract with\n" 
			+ "Example Corp.\n\n";

    /**
     * Shared UTC calendar used for every timestamp read and bind, so values move to and from the
     * database as UTC whatever the JVM's default zone is.
     */
    private static Calendar _utcCalendar;
    /**
     * Set by beginCall, read by call(), and cleared by endCall once call() finishes.
     */
    private Object[] _callArgs = null;

	private DBOperator _op;
	protected Connection _connection;
	/**
	 * Keyed by procedure name only, so the first statement prepared for a name is reused for every
	 * later call, with its placeholder count and cursor mode fixed at that time.
	 */
	protected Map<String, CallableStatement> _statementCache = new HashMap<String, CallableStatement>();
	
	static 
	{
		TimeZone utctz = TimeZone.getTimeZone("UTC");
		_utcCalendar = Calendar.getInstance(utctz);
	}
	
	/**
	 * Number of characters read from a CLOB stream per read.
	 */
	private static final int CLOB_BUFFER_SIZE = 4096;
	private static Logger logger = Logger.getLogger("AbstractDAO");

    public AbstractDAO(DBOperator op)
    {
        _op = op;
        // Taken at construction; validateConnection may later replace it with a fresh one.
        _connection = _op.getConnection();
    }

	protected DBOperator getOperator()
	{
		return _op;
	}
	
	public void detach()
	{
		// Passing true hands the connection back to the operator instead of closing it; nulling
		// the fields afterwards means any later use of this DAO fails with a NullPointerException.
		invalidateConnection(true);
		_statementCache = null;
		_op = null;
	}
	
	/**
	 * Closes all cached statements, then either hands the connection
	 * back to the operator (reclaim) or closes it.
	 */
	private void invalidateConnection(boolean reclaim)
	{

        // We'll close all open statement in the cache
        for 
            (
                Iterator<Map.Entry<String, CallableStatement>> it = _statementCache.entrySet().iterator();
                it.hasNext();
            ) 
        {
			try 
			{
				Map.Entry<String, CallableStatement> entry = it.next();
				// Removing the entry before closing it empties the cache even when close throws;
				// the error is logged and the loop goes on with the next statement.
				it.remove();
				Statement stmt = entry.getValue();
				if (stmt != null)
					stmt.close();
			} 
			catch (Exception e) 
			{
				_op.getLogger().logException(Logging.Level.ERROR, e);
			}
		}

		// Now we'll close the associated connection
		if (_connection != null)
		{
			// detach takes the reclaim branch; validateConnection takes the close branch when the
			// connection has gone bad.
			if (reclaim)
			{
				_op.reclaimConnection(_connection);
			}
			else
			{
				try
				{
					_connection.close();
				}
				catch (Exception e) 
				{
					_op.getLogger().logException(Logging.Level.ERROR, e);
				}				
			}
		}

	}
	
	protected boolean validateConnection()
	{
		// isValid(0) applies no timeout to the check.
		try
		{
			// Test the connection using the JDBC4 isValid() operation.
			if (_connection.isValid(0))
				return true;
			
			// By this point we've determined that the connection 
			// has gone bad and we need to
			// replace it with a good one.
			invalidateConnection(false);
			// The new connection starts with an empty statement cache, so statements are prepared
			// again on first use.
			_connection = _op.getConnection();
			return true;
		}
		catch (Exception e)
		{
			_op.getLogger().logException(Logging.Level.ERROR, e);
			// Callers treat false as "skip this call" and return without executing anything.
			return false;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// Releases the connection through detach if the owner never called it.
			detach();
		}
		finally
		{
			super.finalize();
		}
	}
    
    public void beginCall(Object[] args)
    {
        // Must come before the DAO is run through call(), which reads these arguments.
        _callArgs = args;
    }
    
    public void endCall()
    {
        _callArgs = null;
    }
    
    public void getData(String spName, Object[] spParams, int port)
    {
        // A bad connection that cannot be replaced ends the call silently, apart from the logged
        // exception.
        if (!validateConnection())
            return;
        
        ResultSet rs = null;
		CallableStatement proc = null;
		try 
		{
	        // Runs the procedure with no master key and a forward-only cursor.
	        rs = executeSP(spName, null, spParams, false, proc);
	        if (rs != null)
	            submitTuple(rs, _op.getOutput(port));
		} 
		catch (Exception e) 
		{
			_op.getLogger().logException(Logging.Level.ERROR, e);
			// Logs the procedure name and parameter values after the exception so the failing call
			// can be reproduced.
			_op.getLogger().log(Logging.Level.ERROR, dumpSp(spName, null, spParams));
		}
		finally
		{
			try 
			{
				if (rs != null)
					rs.close();
				if (proc != null)
					proc.close();
			} 
			catch (Exception e) 
			{
				_op.getLogger().logException(Logging.Level.ERROR, e);
			}			
		}
    }

	/**
	 * Executes the given stored procedure name.
	 * 
	 * @param spName
	 * @param spParams
	 * 
	 * @return resultSet Returns a result set if one was returned.
	 * 
	 * @throws Exception if an error occurred.
	 */
    private ResultSet executeSP(String spName, Object masterKeyValue,
			Object[] spParams, boolean scroll, CallableStatement proc)
			throws Exception
	{
		ResultSet rs = null;
		try
		{
			proc = prepareSP(spName, masterKeyValue, spParams, scroll);
			// execute() returns true only when the first result is a result set; an update count
			// leaves rs null and nothing is emitted.
			boolean ret = proc.execute();
			if (ret)
				rs = proc.getResultSet();
			return rs;
		} 
		catch (Exception e)
		{
			_op.getLogger().log(Logging.Level.ERROR,
					dumpSp(spName, masterKeyValue, spParams));
			throw e;
		}
	}
    
	private CallableStatement prepareSP(String spName, Object masterKeyValue,
			Object[] spParams, boolean scroll) throws Exception
	{

		CallableStatement proc = null;
		boolean compoundMasterKey = false;
		// An Object[] master key is compound, and each element becomes its own leading parameter.
		if (masterKeyValue != null && (masterKeyValue instanceof Object[])) {
			compoundMasterKey = true;
		}
		try
		{
			// First see if a matching prepared statement already exists in our statement 
			// cache & if not we'll
			// prepare one then place it into the statement cache
			// for reuse.
			if (_statementCache.containsKey(spName))
			{
				// A cached statement is reused as is; the bindings below overwrite the parameter
				// values from the previous call.
				proc = _statementCache.get(spName);
			}
			else
			{
				StringBuffer sb = new StringBuffer("{ call ");
				sb.append(spName);
				int count = 0;
				if (masterKeyValue != null) {
					if (compoundMasterKey) {
						count += ((Object[]) masterKeyValue).length;
					} else {
						count++;
					}
				}
				if (spParams != null && spParams.length > 0)
				{
					count += spParams.length;
				}
				// For a two-element compound key and three parameters, count is 5 and the text
				// becomes "{ call sp(?, ?, ?, ?, ?) }"; with count 0 it is "{ call sp }".
				if (count > 0)
				{
					sb.append("(?");
					for (int i = 1; i < count; i++)
					{
						sb.append(", ?");
					}
					sb.append(")");
				}
				sb.append(" }");
				if (scroll)
				{
					// Scroll mode asks for a scroll-insensitive, read-only cursor that stays open
					// across commits.
					proc = _connection.prepareCall(sb.toString(),
							ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY,
							ResultSet.HOLD_CURSORS_OVER_COMMIT);
				}
				else
				{
					proc = _connection.prepareCall(sb.toString());
				}
				_statementCache.put(spName, proc);
			}

			// Fill parameters into the statement
			int i = 1;
			// Binding order is master key values first, then parameters, with JDBC indexes
			// starting at 1.
			if (masterKeyValue != null) {
				if (compoundMasterKey) {
					for (Object item : (Object[]) masterKeyValue) {
						setObject(proc, i++, item);
					}
				} else {
					setObject(proc, i++, masterKeyValue);
				}
			}
			if (spParams != null)
			{
				for (int j = 1; j <= spParams.length; j++)
				{
					setObject(proc, i++, spParams[j-1]);
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return proc;
	}
	
	private ResultSet executeSP(String spName, Object masterKeyValue,
			Tuple tuple, boolean scroll, CallableStatement proc)
			throws Exception
	{
		ResultSet rs = null;
			proc = prepareSP(spName, masterKeyValue, tuple, scroll);
			boolean ret = proc.execute();
			if (ret)
				rs = proc.getResultSet();
		return rs;
	}

	private CallableStatement prepareSP(String spName, Object masterKeyValue,
			Tuple tuple, boolean scroll) throws Exception {

		CallableStatement proc = null;
		boolean compoundMasterKey = false;
		if (masterKeyValue != null && (masterKeyValue instanceof Object[])) {
			compoundMasterKey = true;
		}
		// The tuple's schema decides how many parameters follow the master key values.
		StreamSchema schema = tuple.getStreamSchema();

		// First see if a matching prepared statement already exists in our statement 
		// cache & if not we'll
		// prepare one then place it into the statement cache
		// for reuse.
		if (_statementCache.containsKey(spName)) {
			proc = _statementCache.get(spName);
		} else {
			StringBuffer sb = new StringBuffer("{ call ");
			sb.append(spName); // SP name
			// One placeholder per tuple attribute, plus one per master key element.
			int count = schema.getAttributeCount(); // input parameters
			if (masterKeyValue != null) {
				if (compoundMasterKey) {
					count += ((Object[]) masterKeyValue).length;
				} else {
					count++;
				}
			}
			if (count > 0) {
				sb.append("(?"); // append question marks based on input
								  // parameters
				for (int i = 1; i < count; i++) {
					sb.append(", ?");
				}
				sb.append(")");
			}
			sb.append(" }");
			if (scroll) {
				proc = _connection.prepareCall(sb.toString(),
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY,
						ResultSet.HOLD_CURSORS_OVER_COMMIT);
			} else {
				proc = _connection.prepareCall(sb.toString());
			}
			_statementCache.put(spName, proc);
			logger.trace("prepared statement: " + proc.toString() + "  "
					+ sb.toString());
		}

		// Fill parameters into the statement
		int i = 1;
		if (masterKeyValue != null) {
			if (compoundMasterKey) {
				for (Object item : (Object[]) masterKeyValue) {
					setObject(proc, i++, item);
					logger.trace("param,for proc:" + proc.toString()
							+ ", seq=" + (i - 1) + ",item=" + item.toString());
				}
			} else {
				setObject(proc, i++, masterKeyValue);
				logger.trace("param,for proc:" + proc.toString() + ", seq="
						+ (i - 1) + ",item=" + masterKeyValue.toString());
			}
		}
		// Tuple attributes are bound in schema order after any master key values.
		for (int j = 0; j < schema.getAttributeCount(); j++) {
			setObject(proc, i++, tuple.getObject(j));
			logger.trace("param,for proc:" + proc.toString() + ", seq=" + (i - 1) + ",item="
					+ tuple.getObject(j).toString());
		}
		return proc;
	}
	
	// does not handle clob objects
    private static void setObject
        (
            CallableStatement proc, 
            int index, 
            Object object
        )
	throws Exception
	{
		// A Streams Timestamp is bound as a SQL timestamp through the UTC calendar; every other
		// value is bound as its toString() text, so the object must not be null.
		if (object instanceof Timestamp)
		{
			logger.trace("[timezonedefect] in setObject, streams timestamp in milliseconds is: " + ((Timestamp)object).getTime());
			java.sql.Timestamp sqlTimestamp = ((Timestamp)object).getSQLTimestamp();
			logger.trace("[timezonedefect] in setObject, sql timestamp in milliseconds is: " + sqlTimestamp.getTime());

			logger.trace("[timezonedefect] in setObject, object to sqlTimeStamp, to GMT string: " + sqlTimestamp.toGMTString());
			
			// The formatted value only feeds the trace log and does not change what is bound.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setCalendar(_utcCalendar);
			
			logger.trace("[timezonedefect] in setObject, object to sqlTimeStamp, timestamp to use UTC conversion is " + dateFormat.format(sqlTimestamp));
			proc.setTimestamp(index, ((Timestamp)object).getSQLTimestamp(), _utcCalendar);
		}
		else
		{
			proc.setString(index, object.toString());
		}
	}
    
    private void submitTuple
		(
			ResultSet rs,
			StreamingOutput<OutputTuple> out
		)
	throws Exception
	{
		char[] buff = null;
		StringBuffer sb = null;
		// The buffer and builder are allocated once per call and reused for every CLOB column in
		// every row.
		boolean handleCLOB = _op.handleCLOB();
		if (handleCLOB)
		{
			buff = new char[CLOB_BUFFER_SIZE];
			sb = new StringBuffer();
		}
		
		Object object = null;
		ResultSetMetaData meta = rs.getMetaData();

		while (rs.next())
		{
			OutputTuple tuple = out.newTuple();
			for (int i = 1; i <= meta.getColumnCount(); i++)
			{
				// TIMESTAMP columns are read through the UTC calendar so the instant is not
				// shifted by the JVM zone.
				if (meta.getColumnType(i) == Types.TIMESTAMP) 
				{					
					object = rs.getTimestamp(i, _utcCalendar);
				}
				else 
					{object = rs.getObject(i);}
				// wasNull reflects the column just read; a SQL NULL leaves the tuple attribute at
				// its default value.
				if (!rs.wasNull())
				{
					if (object instanceof java.sql.Timestamp)
					{
						// Converts to the Streams Timestamp type that the output attribute holds.
						tuple.setObject(i-1, Timestamp.getTimestamp((java.sql.Timestamp)object));
					} 
					else if (handleCLOB && meta.getColumnType(i) == Types.CLOB)
					{
						// Clears the builder so text from an earlier CLOB does not carry over.
						sb.setLength(0);
						Clob clob = (Clob)object;
						int length;
						try (Reader reader = clob.getCharacterStream())
						{
							// Reads until the stream reports end of data, appending each chunk of
							// up to 4096 characters.
							while ((length = reader.read(buff)) > 0)
							{
								sb.append(buff, 0, length);
							}
						}
						// With CLOB handling off, the Clob object itself goes to setObject in the
						// else branch below.
						tuple.setString(i-1, sb.toString());
					}
					else
					{
						tuple.setObject(i-1, object);
					}
				}
			}
			out.submit(tuple);
		}
		// A window marker follows every result set, even one with zero rows, so downstream
		// operators can tell where one call's output ends.
		out.punctuate(StreamingData.Punctuation.WINDOW_MARKER);
	}

	private static void submitTuple
		(
			Vector<Object> data, 
			StreamingOutput<OutputTuple> out
		) 
	throws Exception
	{
		// Builds one tuple, putting element i into attribute i; null elements leave their
		// attribute at its default.
		OutputTuple tuple = out.newTuple();
		for (int i = 0; i < data.size(); i++)
		{
			Object object = data.get(i);
			if (object != null)
			{
				tuple.setObject(i, object);
			}
		}
		out.submit(tuple);
	}

	private void submitStatus
		(
			Tuple tuple, 
			boolean status
		)
	{
		try
		{
			StreamingOutput<OutputTuple> statusPort = null;
			// With two or more outputs the last one carries status, for example port 1 of 2; with
			// exactly one output it is used only when the operator reports no data output.
			int outputNumber = _op.getOperatorContext().getNumberOfStreamingOutputs();
			
			if (outputNumber > 1 || (!_op.existOutput() && outputNumber == 1))
				statusPort = _op.getOutput(outputNumber - 1);

			if (statusPort != null) 
			{
				OutputTuple out = statusPort.newTuple();
				StreamSchema schema = out.getStreamSchema();
			
				// Assign same values from the data tuple into the status tuple.
				out.assign(tuple);
				int attributeCount = schema.getAttributeCount();
				// A trailing boolean attribute carries the execution status
				if (attributeCount > 0)
				{
					// Only a trailing boolean attribute receives the flag; otherwise the status
					// tuple is sent without it.
					Class<?> type = schema.getAttribute(attributeCount-1).getType().getObjectType();
					if (type == Boolean.class || type == boolean.class)
					{
						out.setObject(attributeCount - 1, status);
					}
				}
				
				statusPort.submit(out);
			}
		} 
		catch (Exception e)
		{
			// Errors are logged and never rethrown, so status reporting cannot break the caller.
			_op.getLogger().logException(Logging.Level.ERROR, e);
		}
	}
	
	/**
	 * 
	 * @param spName
	 * @param tuple
	 * @param port
	 */
	public void executeSimpleData
		(
			String spName,
			Tuple tuple,
			int port
		)
	{
		CallableStatement proc = null;
		ResultSet rs = executeSimpleData(spName, tuple, false, proc);
		try
		{
			if (rs != null)
			{
				// Rows from the procedure go to the given data port, after the status tuple
				// already sent by the helper.
				submitTuple(rs, _op.getOutput(port));
			}
		}
		catch (Exception e)
		{
			_op.getLogger().logException(Logging.Level.ERROR, e);
			_op.getLogger().log(Logging.Level.ERROR, dumpSp(spName, tuple));
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (proc != null)
					proc.close();
			}
			catch (Exception ex)
			{
				_op.getLogger().logException(Logging.Level.ERROR, ex);
			}
		}
	}

	/**
	 * Runs a SP using the tuple in the backend and returns the result of the 
	 * stored procedure.
	 * 
	 * @param spName
	 * @param tuple
	 */
	protected ResultSet executeSimpleData
		(
			String spName,
			Tuple tuple,
			boolean ignoreTuple,
			CallableStatement proc
		)
	{
		// With no usable connection, null is returned and no status tuple is sent.
		if (!validateConnection())
			return null;
		
		try
		{
			ResultSet rs = null;
			// A null tuple or ignoreTuple set runs the procedure with no parameters at all.
			if (tuple != null && !ignoreTuple)
			{
				rs = executeSP(spName, null, tuple, false, proc);
			}
			else
			{
				rs = executeSP(spName, null, (Object[])null, false, proc);
			}
			// Success is reported as soon as the procedure executes, before any result rows are
			// read.
			submitStatus(tuple, true);
			return rs;
		} 
		catch (Exception e)
		{
			// On failure the status is false and null is returned, so callers emit no rows.
			submitStatus(tuple, false);
			_op.getLogger().logException(Logging.Level.ERROR, e);
			_op.getLogger().log(Logging.Level.ERROR, dumpSp(spName, tuple));
		}
		return null;
	}

	protected ResultSet persistSimpleData
		(
			String spName,
			Tuple tuple,
			CallableStatement proc
		)
	{
		// Same as executeSimpleData with all tuple attributes bound as parameters.
		return executeSimpleData(spName, tuple, false, proc);
	}
	
	protected ResultSet persistSimpleData
		(
			String spName,
			Tuple tuple,
			boolean ignoreTuple,
			CallableStatement proc
		)
	{
		return executeSimpleData(spName, tuple, ignoreTuple, proc);
	}

	private CallableStatement batchTuple(String spName, Object masterKeyValue, Tuple tuple)
	throws Exception
	{
		// Because prepareSP returns the cached statement for spName, repeated calls add to one
		// shared batch.
		CallableStatement proc = prepareSP(spName, masterKeyValue, tuple,
				false);

		proc.addBatch();
		return proc;
	}

	private void batchTuples(String spName, Object masterKeyValue, Collection<Tuple> tuples)
	throws Exception
	{
		CallableStatement proc = null;
		try
		{
			for (Iterator<Tuple> itr = tuples.iterator(); itr.hasNext(); )
			{
				Tuple subTuple = itr.next();
				proc = batchTuple(spName, masterKeyValue, subTuple);
			}
			// An empty collection leaves proc null, so no batch is executed.
			if (proc != null)
			{
				proc.executeBatch();
			}
		} 
		catch (Exception e)
		{
			_op.getLogger().log(Logging.Level.ERROR, dumpSp(spName, masterKeyValue, tuples));
			throw e;
		} 
		finally
		{
			try
			{
				// Clearing the batch keeps entries from a failed run out of the next use of the
				// cached statement.
				if (proc != null)
					proc.clearBatch();
			} 
			catch (Exception ex)
			{
				_op.getLogger().logException(Logging.Level.ERROR, ex);
			}
		}
	}
	
	private void executeTuples(String spName, Object masterKeyValue, Collection<Tuple> tuples)
	throws Exception
	{
		// Each tuple is executed on its own; the first failure is logged with that tuple and
		// rethrown, so the rest are not run.
		for (Iterator<Tuple> itr = tuples.iterator(); itr.hasNext(); )
		{
			CallableStatement proc = null;
			Tuple subTuple = itr.next();
			try
			{
				executeSP(spName, masterKeyValue, subTuple, false, proc);
			} 
			catch (Exception e)
			{
				_op.getLogger().log(Logging.Level.ERROR, dumpSp(spName, subTuple));
				throw e;
			} 
			finally
			{
				try
				{
					if (proc != null)
						proc.close();
				} 
				catch (Exception e)
				{
					_op.getLogger().logException(Logging.Level.ERROR, e);
				}
			}
		}
	}
	
	/**
	 * Supplies the master procedure's name and input attribute names, pulls key values from its
	 * result, and maps each slave procedure name to the tuple attribute holding its rows.
	 */
	protected abstract static class MasterSlaveHandler
	{
		public abstract String getMasterSpName();
		public abstract List<String> getMasterAttributeNames();
		protected abstract Map<String, Object> getMasterKeyValue(ResultSet masterRS) throws Exception;
		public abstract Map<String, String> getSlaveMetadata();
		
		public Map<String, Object> getMasterData(ResultSet masterRS, Vector<Object> data) throws Exception
		{
			// First get the results from execution and send it down the chain
			Map<String, Object> map = new HashMap<String, Object>();
			// Only the first row of the master result is read.
			if (masterRS != null && masterRS.next())
			{
				Object object = null;
				ResultSetMetaData meta = masterRS.getMetaData();
				int columnCount = meta.getColumnCount();
				data.setSize(columnCount);

				// Column i becomes element i-1 of data; TIMESTAMP columns are read as UTC and
				// converted to Streams timestamps.
				for (int i = 1; i <= columnCount; i++)
				{
					if (meta.getColumnType(i) == Types.TIMESTAMP) 
					{					
						object = masterRS.getTimestamp(i, _utcCalendar);
					}
					else 
					{
						object = masterRS.getObject(i);
					}
					if (!masterRS.wasNull())
					{
						if (object instanceof java.sql.Timestamp)
						{
							data.add(i-1, Timestamp.getTimestamp((java.sql.Timestamp)object));
						}
						else
						{
							data.add(i-1, object);
						}
					}
				}
				// Key values are taken with the cursor still on that first row.
				return getMasterKeyValue(masterRS);
			}
			// With a null or empty result the map is empty and data is left unchanged.
			return map;
		}
		
	}
	
	/**
	 * Supplies an optional first procedure whose result yields the master key value passed to the
	 * master procedure.
	 */
	protected interface InitHandler
	{
		public String getInitSpName();
		public List<String> getInitAttributeNames();
		public Object getInitKeyValue(ResultSet initRS) throws Exception;
	}

	/**
	 * Executes the given master-slave data tuple. Then handles the tuple. Then organize the output tuple.
	 * 
	 * @param tuple
	 * @param handler
	 * @param init
	 * @param port
	 */
	protected void executeComplexData(Tuple tuple, MasterSlaveHandler handler, InitHandler init, int port)
	{
		// First get the results from execution and send it down the chain
		Vector<Object> data = executeComplexData(tuple, handler, false, init);
		try
		{
			// Only non-empty master data is emitted, as a single tuple on the data port.
			if (data != null && data.size() > 0)
			{
				submitTuple(data, _op.getOutput(port));
			}
		}
		catch (Exception e) 
		{
			_op.getLogger().logException(Logging.Level.ERROR, e);
		}
	}
	
	protected void executeComplexData(Tuple tuple, MasterSlaveHandler handler, int port)
	{
		// Master-slave run without an init procedure.
		executeComplexData(tuple, handler, null, port);
	}
	
	private Vector<Object> executeComplexData(Tuple tuple, MasterSlaveHandler handler, boolean scroll, InitHandler init)
	{
		// With no usable connection, null is returned and no status tuple is sent.
		if (!validateConnection())
			return null;
		
		boolean status = true;
		boolean inTransaction = false;
		Vector<Object> masterData = null;
		try
		{
			Object initKeyValue = null;
			if (init != null)
			{
				// Init parameters are read from the tuple by attribute name, in list order.
				List<String> initAttributes = init.getInitAttributeNames();
				int initSize = initAttributes.size();
				Object[] initParams = new Object[initSize];
				for (int i = 0; i < initSize; i++)
				{
					initParams[i] = tuple.getObject(initAttributes.get(i));
				}
				
				CallableStatement proc = null;
				ResultSet initRS = executeSP(init.getInitSpName(), null, initParams, scroll, proc);
				// The handler reads the key from the init result; it becomes the master key, and
				// an Object[] is treated as a compound key.
				initKeyValue = init.getInitKeyValue(initRS);
				if (initRS != null)
					initRS.close();
				if (proc != null)
					proc.close();
			}

			if (handler != null)
			{
				List<String> masterAttributes = handler.getMasterAttributeNames();
				int masterSize = masterAttributes.size();
				Object[] masterParams = new Object[masterSize];
				for (int i = 0; i < masterSize; i++)
				{
					masterParams[i] = tuple.getObject(masterAttributes.get(i));
				}
				
				// Set autocommit off to ensure the transactional integrity of the data.
				inTransaction = true;
				// Autocommit is turned off so master and slave writes commit or roll back
				// together.
				_connection.setAutoCommit(false);
			    
				CallableStatement proc = null;
				ResultSet masterRS = executeSP(handler.getMasterSpName(), initKeyValue, masterParams, scroll, proc);
				
				// Store the slave map data into a temp structure
				Map<String, String> slaveMeta = handler.getSlaveMetadata();

				masterData = new Vector<Object>();
				// Fills masterData from the master row and returns the key values, keyed by slave
				// procedure name.
				Map<String, Object>masterKeyValue = handler.getMasterData(masterRS, masterData);
				if (masterRS != null)
					masterRS.close();
				if (proc != null)
					proc.close();
				
				// Each entry maps a slave procedure name to the tuple attribute holding that
				// slave's tuples.
				if (slaveMeta != null)
				{
					for (Iterator<Map.Entry<String, String>> itr = slaveMeta.entrySet().iterator(); itr.hasNext(); )
					{
						Map.Entry<String, String> e = itr.next();
						String spName = e.getKey();
						String attrName = e.getValue();
        
						Object slave = tuple.getObject(attrName);
						// A non-collection value only fails the assertion when assertions are
						// enabled; otherwise that entry is skipped.
						if (slave instanceof Collection<?>)
						{
							// Each slave batch gets the key value stored under its own procedure
							// name.
							batchTuples(spName, masterKeyValue.get(spName), (Collection<Tuple>)slave);
						}
						else
						{
							// only collection is supported
							assert (false):String.format("unsupported slave attribute type %s for the attribute %s",
									new Object[]{slave.getClass().toString(), attrName});
						}
                   
					}
				}
			}
			// Commit is also reached when handler is null and only the init procedure ran.
			_connection.commit();
			_connection.setAutoCommit(true);
		}
		catch (Exception e)
		{
			status = false;
			try
			{
				// Rollback is only tried when autocommit was turned off here, and autocommit is
				// then turned back on.
				if (inTransaction)
				{
					_connection.rollback();
					_connection.setAutoCommit(true);
				}
			}
			catch (Exception ex)
			{
				_op.getLogger().logException(Logging.Level.ERROR, ex);
			}
			_op.getLogger().logException(Logging.Level.ERROR, e);
			_op.getLogger().log(Logging.Level.ERROR, dumpTuple(tuple));
		} 

		// A status tuple is sent on both the success and failure paths.
		submitStatus(tuple, status);
		
		// Null when there was no handler; otherwise the vector filled from the master row, which
		// may be empty.
		return masterData;
	}

	protected void persistComplexData(Tuple tuple, MasterSlaveHandler handler, InitHandler init)
	{
		// Runs the same transaction and status reporting but discards the master data.
		executeComplexData(tuple, handler, false, init);
	}
	
	protected void persistComplexData(Tuple tuple, MasterSlaveHandler handler)
	{
		persistComplexData(tuple, handler, null);
	}
	
	static String dumpSp(String spName, Object masterKeyValue, Object[] spParams)
	{
		// For name X, compound key {1, 2} and parameters {a}, the text is "The sp name: X", then
		// "The parameters : 1 2 ", then "a ", each on its own line.
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("The sp name: %s\n", spName));
		sb.append("The parameters : ");
		if (masterKeyValue != null) {
			if (masterKeyValue instanceof Object[]) {
				for (Object item : (Object[]) masterKeyValue) {
					sb.append(item).append(" ");
				}
			} else {
				sb.append(masterKeyValue);
			}
			sb.append("\n");
		}
		if (spParams != null)
		{
			for (Object param : spParams)
			{
				sb.append(param).append(" ");
			}
		}
		sb.append("\n");
		return sb.toString();
	}

	static String dumpSp(String spName, Object masterKeyValue, Collection<Tuple> tuples)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("The sp name: %s\n", spName));
		sb.append("The parameters : ");
		if (masterKeyValue != null) {
			if (masterKeyValue instanceof Object[]) {
				for (Object item : (Object[]) masterKeyValue) {
					sb.append(item).append(" ");
				}
			} else {
				sb.append(masterKeyValue);
			}
			sb.append("\n");
		}
		// Each tuple is dumped as attribute name and value lines, with a dashed line before it.
		for (Iterator<Tuple> itr = tuples.iterator(); itr.hasNext(); )
		{
			sb.append("------------------------------------\n");
			sb.append(dumpTuple(itr.next()));
		}
		return sb.toString();
	}
	
	static String dumpSp(String spName, Tuple tuple)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("The sp name: %s\n", spName));
		sb.append("The parameters : ");
		sb.append(dumpTuple(tuple));
		return sb.toString();
	}

	static String dumpTuple(Tuple tuple)
	{
		StringBuffer sb = new StringBuffer();
		// A null tuple is written as "null" so the log helpers never fail on it.
		if (tuple == null)
		{
			sb.append("null\n");
			return sb.toString();
		}
		StreamSchema schema = tuple.getStreamSchema();
		int count = schema.getAttributeCount();
		for (int i = 0; i < count; i++)
		{
			sb.append(schema.getAttribute(i).getName());
			sb.append(": ");
			sb.append(tuple.getObject(i));
			sb.append("\n");
		}
		return sb.toString();
	}
	
	@Override
	public Object call() throws Exception
	{
		try
		{
			// endCall in the finally block clears the arguments even when process throws, so a
			// later call cannot reuse them.
			_op.process(this, _callArgs, true);
		}
		finally
		{
			endCall();
		}
		return null;
	}
}
