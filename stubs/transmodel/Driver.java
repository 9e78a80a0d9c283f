package transmodel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Stand-in for the JDBC driver of the transport-model database, which can't be had here: a URL
 * jdbc:transmodel:X opens the H2 database jdbc:h2:X. H2 reads a call with no argument list,
 * "{ call NAME }", as a column name; the connection passes it on as "{ call NAME() }", which
 * calls the procedure as that database does.
 */
public class Driver implements java.sql.Driver
{
    private static final String PREFIX = "jdbc:transmodel:";
    private static final Pattern CALL_WITHOUT_ARGUMENTS = Pattern.compile("\\{ call ([\\w.]+) \\}");

    private final org.h2.Driver h2 = new org.h2.Driver();

    static
    {
        try
        {
            DriverManager.registerDriver(new Driver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        Connection connection = h2.connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("prepareCall"))
                        args[0] = CALL_WITHOUT_ARGUMENTS.matcher((String) args[0]).replaceAll("{ call $1() }");
                    try
                    {
                        return method.invoke(connection, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw e.getCause();
                    }
                });
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        return h2.getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion()
    {
        return h2.getMajorVersion();
    }

    @Override
    public int getMinorVersion()
    {
        return h2.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
