/*
 * Stand-in for oracle.jdbc.pool.OracleConnectionCacheImpl of Oracle's JDBC driver, which no
 * served package has. It hands the connection cache on to commons-dbcp's BasicDataSource,
 * connecting through the stand-in oracle.jdbc.driver.OracleDriver.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;

public class OracleConnectionCacheImpl
{
    private final BasicDataSource ds = new BasicDataSource();

    public OracleConnectionCacheImpl() throws SQLException
    {
        ds.setDriverClassName("oracle.jdbc.driver.OracleDriver");
    }

    public void setUser(String user)
    {
        ds.setUsername(user);
    }

    public void setPassword(String password)
    {
        ds.setPassword(password);
    }

    public void setURL(String url)
    {
        ds.setUrl(url);
    }

    public void setMaxLimit(int maxLimit) throws SQLException
    {
        // Hard cap here, unlike Oracle's default dynamic scheme, which opens connections beyond
        // it.
        ds.setMaxActive(maxLimit);
    }

    public Connection getConnection() throws SQLException
    {
        return ds.getConnection();
    }

    public void close() throws SQLException
    {
        ds.close();
    }
}
