/*
 * Exercises beans of the sao package against the test database. TestCs.main is checked by its
 * printed output and by the global bean it leaves in Utilities. ConnectionBean built from
 * Properties gives read-only connections with auto-commit off, or null plus an error on System.err
 * when its URL cannot be resolved. GCPDSSimulator's constructor reports a pool test on System.err
 * before the simulator hands out read-only connections. CostCollectorData is read and written
 * through the JDK's serial SQLInput and SQLOutput.
 */
package edu.mit.is.warehouse.financial.reports.sao.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.sql.rowset.serial.SQLInputImpl;
import javax.sql.rowset.serial.SQLOutputImpl;

import org.junit.Test;

/** ConnectionBean, TestCs, GCPDSSimulator and CostCollectorData; the database ones on stubs/warehouse.sh. */
public class ConnectionBeansTest
{
	/**
	 * The timeout ends the test after 30 seconds if TestCs.main blocks.
	 */
	@Test(timeout = 30000)
	public void testCsReadsTheAuthenticatedUserThroughTheBundlesConnection() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try
		{
			TestCs.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		// TestCs prints a single value, and here it must be the text null once trimmed.
		assertEquals("null", bytes.toString().trim());
		assertNotNull(Utilities.getGlobalConnectionBean());
		assertEquals("jdbc:oracle:oci:@warehouse", Utilities.getGlobalConnectionBean().getURL());
	}

	@Test
	public void connectionBeanFromPropertiesHandsOutReadOnlyConnections() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("USER", "wwwuser");
		props.setProperty("creds", "x");
		props.setProperty("URL", "jdbc:oracle:thin:@db.example");
		Connection c = new ConnectionBean(props).getReadOnlyConnection();
		assertTrue(c.isReadOnly());
		assertTrue(!c.getAutoCommit());
		ResultSet rs = c.createStatement().executeQuery("select user from dual");
		assertTrue(rs.next());
		assertEquals("wwwuser", rs.getString(1));
		c.close();
	}

	@Test
	public void connectionBeanWithoutAConnectionSaysWhy() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("URL", "jdbc:oracle:thin:@nosuch");
		ConnectionBean bean = new ConnectionBean(props);
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		try
		{
			assertNull(bean.getDefaultConnection());
			assertTrue(bytes.toString().contains("ORA-12154"));
			// reset empties the buffer, so the second check sees only what getReadOnlyConnection
			// printed.
			bytes.reset();
			assertNull(bean.getReadOnlyConnection());
			assertTrue(bytes.toString().contains("ORA-12154"));
		}
		finally
		{
			System.setErr(err);
		}
	}

	@Test
	public void gcpdsSimulatorTestsItsPoolAndHandsOutConnections() throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		GCPDSSimulator simulator;
		try
		{
			// Only the constructor runs with System.err captured, because its pool test is what
			// prints the success line checked below.
			simulator = new GCPDSSimulator();
		}
		finally
		{
			System.setErr(err);
		}
		assertTrue(bytes.toString().contains("RETURNED result successfully!!"));
		Connection c = simulator.getConnection();
		assertTrue(c.isReadOnly());
		assertTrue(c.createStatement().executeQuery("select sysdate from dual").next());
		c.close();
	}

	@Test
	public void costCollectorDataIsReadAndWrittenAsSqlData() throws Exception
	{
		CostCollectorData data = new CostCollectorData();
		// SQLInputImpl hands out the array's elements in order, so readSQL's first read gets the
		// name; the type name passed here is what getSQLTypeName must return.
		data.readSQL(new SQLInputImpl(new Object[] { "Endowment Fund A" }, new HashMap()), "COST_COLLECTOR_TYPE");
		assertEquals("Endowment Fund A", data.getEmpName());
		assertEquals("COST_COLLECTOR_TYPE", data.getSQLTypeName());
		Vector written = new Vector();
		// SQLOutputImpl appends each written value to the Vector, so element 0 is the first
		// attribute that writeSQL writes.
		data.writeSQL(new SQLOutputImpl(written, new HashMap()));
		assertEquals("Endowment Fund A", written.get(0));
	}
}
