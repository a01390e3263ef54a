/*
 * Checks beans.ConnectionBean three ways. With its default settings it reports a URL and hands out
 * a read-only connection. With Properties that set the user, the URL and a connection limit of -1,
 * getConnection(false, true) gives an auto-commit connection. With a URL that cannot be resolved,
 * getConnection returns null and writes the driver's error to System.err. Each user check goes
 * through userOf.
 */
package beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

/** beans.ConnectionBean on the warehouse stand-in (stubs/warehouse.sh). */
public class ConnectionBeanTest
{
	/**
	 * Reads the session user with a one-row query and then closes the connection, so callers must
	 * not use the connection afterwards.
	 */
	private static String userOf(Connection c) throws Exception
	{
		ResultSet rs = c.createStatement().executeQuery("select user from dual");
		rs.next();
		String user = rs.getString(1);
		c.close();
		return user;
	}

	@Test
	public void connectionsFromTheBundle() throws Exception
	{
		ConnectionBean bean = new ConnectionBean();
		assertEquals("jdbc:oracle:oci:@warehouse", bean.getURL());
		Connection c = bean.getReadOnlyConnection();
		assertTrue(c.isReadOnly());
		assertEquals("wwwuser", userOf(c));
	}

	@Test
	public void connectionsFromProperties() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("USER", "wareuser");
		props.setProperty("URL", "jdbc:oracle:oci8:@");
		props.setProperty("MAX_CONNECTION_LIMIT", "-1");
		Connection c = new ConnectionBean(props).getConnection(false, true);
		assertTrue(c.getAutoCommit());
		assertEquals("wareuser", userOf(c));
	}

	@Test
	public void connectionBeanWithoutAConnectionSaysWhy()
	{
		Properties props = new Properties();
		props.setProperty("URL", "jdbc:oracle:thin:@nosuch");
		ConnectionBean bean = new ConnectionBean(props);
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The buffer replaces System.err only for this check; finally restores the original so
		// later tests print normally even when an assertion fails.
		System.setErr(new PrintStream(bytes, true));
		try
		{
			assertNull(bean.getConnection());
			assertTrue(bytes.toString().contains("ORA-12154"));
		}
		finally
		{
			System.setErr(err);
		}
	}
}
