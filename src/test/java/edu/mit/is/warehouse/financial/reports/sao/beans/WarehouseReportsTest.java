/*
 * Tests UserBean, UtilityBean and CumulativeAccountBalanceReportBean on one connection that each
 * test opens in connect and closes in close. printed captures both System.out and System.err of a
 * run into one string. values pulls group 1 of every match out of that text, so the report's three
 * query paths can be compared row by row. Several tests close the connection part way through to
 * show which values a bean keeps from earlier calls.
 */
package edu.mit.is.warehouse.financial.reports.sao.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** UserBean, UtilityBean and CumulativeAccountBalanceReportBean on the warehouse stand-in (stubs/warehouse.sh). */
public class WarehouseReportsTest
{
	private Connection conn;

	@Before
	public void connect() throws Exception
	{
		conn = DriverManager.getConnection("jdbc:oracle:oci:@warehouse", "wwwuser", null);
	}

	@After
	public void close() throws Exception
	{
		// Some tests have already closed conn; closing a closed JDBC connection again is a no-op.
		conn.close();
	}

	/** What a run prints on System.out and System.err. */
	private static String printed(Runnable run)
	{
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// One autoflushing stream serves both out and err, so their lines appear in the order they
		// were printed.
		PrintStream capture = new PrintStream(bytes, true);
		System.setOut(capture);
		System.setErr(capture);
		try
		{
			run.run();
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	private static List<String> values(Pattern pattern, String text)
	{
		List<String> values = new ArrayList<String>();
		// Calls find until there is no further match, adding each match's first group in text
		// order.
		for (Matcher m = pattern.matcher(text); m.find();)
		{
			values.add(m.group(1));
		}
		return values;
	}

	@Test
	public void utilityBeanMainShowsLoadDateUserAndCostCollectors()
	{
		// The lambda wraps main's checked exception because Runnable.run cannot throw one.
		String out = printed(() -> {
			try
			{
				UtilityBean.main(new String[0]);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		assertTrue(out.contains("Last loaded date for table 'WH_BALANCES_BY_FISCAL_PERIOD' = 2003-06-30"));
		assertTrue(out.contains("Rechecking UserBean. user = JDOE"));
		assertTrue(out.contains("CostCollectorList = [1735800, 2720000, 6890773]"));
		assertTrue(out.contains("Cursor's sql text is "));
	}

	@Test
	public void userBeanKeepsTheUserInTheDatabaseSession()
	{
		UserBean ub = new UserBean();
		ub.setConnection(conn);
		assertNull(ub.getUser());
		ub.setUser("TESTUSER");
		UserBean other = new UserBean();
		other.setConnection(conn);
		// A second bean on the same connection sees the user set by the first, so the value is
		// held in the database session and not in the bean.
		assertEquals("TESTUSER", other.getUser());
	}

	@Test
	public void lastLoadedDateIsAskedOncePerTable() throws Exception
	{
		UtilityBean ub = new UtilityBean();
		ub.setConnection(conn);
		ub.setTable("WH_BALANCES_BY_FISCAL_PERIOD");
		assertEquals("2003-06-30", ub.getLastLoadedDate());
		ub.setTable("WH_COST_COLLECTOR");
		assertEquals("2003-07-01", ub.getLastLoadedDate());
		// With the connection closed, the first table's date must still come back, so it was kept
		// from the earlier call; a table not asked before yields null.
		conn.close();
		ub.setTable("WH_BALANCES_BY_FISCAL_PERIOD");
		assertEquals("2003-06-30", ub.getLastLoadedDate());
		ub.setTable("BASE_TABLE");
		assertNull(ub.getLastLoadedDate());
	}

	@Test
	public void costCollectorsNeedAConnectionAndAUser() throws Exception
	{
		UtilityBean ub = new UtilityBean();
		assertNull(ub.getCostCollectors());
		ub.setConnection(conn);
		assertNull(ub.getCostCollectors());
		// The stored user is trimmed and upper-cased, and the later null leaves it unchanged.
		ub.setAuthenticatedUser(" testuser ");
		ub.setAuthenticatedUser(null);
		assertEquals("TESTUSER", ub.getAuthenticatedUser());
		assertEquals(Arrays.asList("1735801", "6890773"), ub.getCostCollectors());
		conn.close();
		// Once the connection is closed the bean returns null rather than any earlier list.
		assertNull(ub.getCostCollectors());
	}

	@Test
	public void reportMainRunsItsWholeGrid()
	{
		String out = printed(() -> {
			try
			{
				CumulativeAccountBalanceReportBean.main(new String[] { "warehouse", "wwwuser", "x" });
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		assertTrue(out.contains("FINAL: CURRENT USER = TESTUSER"));
		// Expects 6 * 12 * 17 = 1224 lines marking an exit from browseRs(1) in the run's output.
		assertEquals(6 * 12 * 17, values(Pattern.compile("(browseRs\\(1\\): EXIT!)"), out).size());
		assertTrue(out.contains("ccName|l1Category|Unexpended|Commitments|Uncommitted"));
		assertTrue(out.contains("Column 2 => 50000.00"));
		assertTrue(out.contains("NO ROWS???"));
		assertFalse(out.contains("Exception"));
	}

	@Test
	public void procedureFunctionAndDynamicSqlGiveTheSameRows() throws Exception
	{
		CumulativeAccountBalanceReportBean bean = new CumulativeAccountBalanceReportBean();
		bean.setConnection(conn);
		bean.setCalendarYear("2003");
		bean.setCalendarMonthName("January");
		bean.setCostCollectorID("6890773");
		List<String> rows = new ArrayList<String>();
		// The procedure path's ResultSet has five columns per row; 15 collected values therefore
		// mean three rows.
		ResultSet rs = bean.getCumulativeBalanceReport();
		while (rs.next())
		{
			for (int i = 1; i <= 5; i++)
			{
				rows.add(rs.getString(i));
			}
		}
		assertEquals(15, rows.size());
		// Uncommitted = Unexpended - Commitments
		assertTrue(String.join("|", rows).contains("Cumulative Expendable Balance|1300.00|310.00|990.00"));
		// The function path prints each value as DATA: Column n => value and the dynamic path as
		// DYNA: n. Got object= value; both lists must equal the ResultSet's values in the same
		// order.
		assertEquals(rows, values(Pattern.compile("DATA: Column \\d => (.*)"), printed(bean::getCumulativeBalanceReportFunc)));
		String dyna = printed(bean::getCumulativeBalanceReportDyna);
		assertEquals(rows, values(Pattern.compile("DYNA: \\d\\. Got object= (.*)"), dyna));
		assertFalse(dyna, dyna.contains("Exception"));
	}

	@Test
	public void reportNeedsYearMonthAndCostCollector()
	{
		CumulativeAccountBalanceReportBean bean = new CumulativeAccountBalanceReportBean();
		bean.setConnection(conn);
		bean.setCalendarYear("");
		bean.setCalendarMonthName("January");
		bean.setCostCollectorID("6890773");
		// An empty year makes the procedure path return null and print why; a null month and an
		// empty cost collector then make the function and dynamic paths return null.
		assertTrue(printed(() -> assertNull(bean.getCumulativeBalanceReport())).contains("calendarYear is NULL or empty"));
		bean.setCalendarYear("2003");
		bean.setCalendarMonthName(null);
		assertNull(bean.getCumulativeBalanceReportFunc());
		bean.setCalendarMonthName("January");
		bean.setCostCollectorID("");
		assertNull(bean.getCumulativeBalanceReportDyna());
	}
}
