/*
 * Tests Utilities in two ways. main must end by printing that a connection was obtained, with its
 * URL, user name and time taken. getCallResults must return a map keyed by what the call produced:
 * Results for a query's rows, Updates for an update count, OutArgs for registered OUT values and
 * Exception for a failing statement. It must return null when it is given no connection.
 */
package edu.mit.is.warehouse.financial.reports.sao.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.junit.Test;

/** Utilities on the warehouse stand-in (stubs/warehouse.sh). */
public class UtilitiesTest
{
	@Test(timeout = 30000)
	public void mainEndsWithAConnectionFromTheBundle()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		try
		{
			Utilities.main(new String[0]);
		}
		finally
		{
			System.setErr(err);
		}
		// Passing the output as the message shows what was printed when the pattern fails; (?s)
		// lets .* span lines.
		assertTrue(bytes.toString(), bytes.toString().matches("(?s).*=> Connection jdbc:postgresql://\\S+, UserName=wwwuser, .* obtained in \\d+ ms\\..*"));
	}

	@Test
	public void callResultsAreResultsUpdatesOrException() throws Exception
	{
		Connection c = Utilities.getReadOnlyConnection(new ConnectionBean());
		Map results = Utilities.getCallResults(c, "select table_name from WAREUSER.base_table order by 1", null, null, null);
		Object[][] rows = (Object[][]) results.get("Results");
		assertEquals(2, rows.length);
		assertEquals("WH_BALANCES_BY_FISCAL_PERIOD", rows[0][0]);

		// The procedure call's update count of 1 sits in row 0, column 0 of the Updates array.
		Map updates = Utilities.getCallResults(c, "{ call WAREUSER.CLIENT_CREDENTIAL_CACHE.set_authenticated_user(?) }",
			new Object[] { "JDOE" }, null, null);
		assertEquals(1, ((Object[][]) updates.get("Updates"))[0][0]);
		// The two int arrays register parameter 1 as an OUT of type CHAR; it comes back as element
		// 0 of OutArgs, holding the user that the procedure call above stored.
		Map function = Utilities.getCallResults(c, "{? = call WAREUSER.CLIENT_CREDENTIAL_CACHE.get_authenticated_user() }",
			null, new int[] { 1 }, new int[] { Types.CHAR });
		assertEquals("JDOE", ((Object[]) function.get("OutArgs"))[0]);

		Map failure = Utilities.getCallResults(c, "select no_such_column from dual", null, null, null);
		assertTrue(((Object[]) failure.get("Exception"))[0] instanceof SQLException);

		assertNull(Utilities.getCallResults(null, "select 1 from dual", null, null, null));
		c.close();
	}
}
