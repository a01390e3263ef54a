/*
 * Stand-in for oracle.jdbc.driver.OracleDriver, Oracle's JDBC driver, which can't be had here (nor
 * an Oracle server). It takes jdbc:oracle:<oci|oci8|thin>:@ALIAS URLs, looks ALIAS up in
 * tnsnames.properties on the class path (as Oracle does in tnsnames.ora) and hands the connection,
 * with the caller's user and password, on to PostgreSQL through PgJDBC, where stubs/warehouse.sql
 * stands in for the warehouse. Oracle's call forms go through OracleCall; all else goes straight on.
 */
package oracle.jdbc.driver;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver
{
    private static final Pattern URL = Pattern.compile("jdbc:oracle:(?:oci8?|thin):@(.*)");

    static
    {
        try
        {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        Matcher m = URL.matcher(url);
        if (!m.matches())
        {
            return null;
        }
        Properties aliases = new Properties();
        try (InputStream in = OracleDriver.class.getResourceAsStream("/tnsnames.properties"))
        {
            aliases.load(in);
        }
        catch (Exception e)
        {
            throw new SQLException("Cannot read tnsnames.properties", "08001", e);
        }
        String target = aliases.getProperty(m.group(1).trim().toLowerCase());
        if (target == null)
        {
            throw new SQLException("ORA-12154: TNS:could not resolve the connect identifier specified: " + m.group(1), "08001");
        }
        Connection pg = new org.postgresql.Driver().connect("jdbc:postgresql://" + target, info);
        return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
            (proxy, method, args) -> method.getName().equals("prepareCall") && args.length == 1
                ? OracleCall.prepare(pg, (String) args[0]) : invoke(method, pg, args));
    }

    static Object invoke(Method method, Object target, Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    public boolean acceptsURL(String url)
    {
        return url != null && URL.matcher(url).matches();
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
