package edu.mit.is.warehouse.financial.reports.sao.beans;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.driver.OracleCallableStatement;

/**
 *
 * <P>
 * Runs the cumulative balance report of package WAREUSER.SAO_REPORTS (in the datamart)
 * for a calendar year, a calendar month name and a cost collector ID, and returns
 * the resulting cursor as a ResultSet.
 *
 */
public class CumulativeAccountBalanceReportBean implements Serializable
{
    private final String CLASS_NAME = this.getClass().getName();
    private final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n\r\n");
    private String calendarYear = null;
    private String calendarMonthName = null;
    private String costCollectorID = null;
    private Connection connection = null;
    /**
     * Holds the statement so freeDatabaseResources can close it after a returned cursor is used.
     * Each report call overwrites it, so free the previous statement first.
     */
    private CallableStatement cstmt = null;
    /**
     * Controls only whether main opens and closes CABRPT.SQL.
     */
    private static boolean logSQL = true;
    // Should really chain loggers, but this is quick for now . . .
    private static RandomAccessFile raf = null;

    public void setCalendarYear(String calendarYear)
    {
	this.calendarYear = calendarYear;
    }

    public String getCalendarYear()
    {
	return this.calendarYear;
    }

    public void setCalendarMonthName(String calendarMonthName)
    {
	this.calendarMonthName = calendarMonthName;
    }

    public String getCalendarMonthName()
    {
	return this.calendarMonthName;
    }

    public void setCostCollectorID(String costCollectorID)
    {
	this.costCollectorID = costCollectorID;
    }

    public String getCostCollectorID()
    {
	return this.costCollectorID;
    }

    public void setConnection(Connection conn)
    {
	this.connection = conn;
    }

    public Connection getConnection()
    {
	return this.connection;
    }

    /**
     *   ENTRY:  Invokes 'WAREUSER.SAO_REPORTS.CUMULATIVE_BALANCE_REPORT_PROC',
     *		which is a procedure defined within package SAO_REPORTS (in DataMart).
     *
     *	Needs valid values for:
     *		- calendarYear
     *		- calendarMonthName
     *		- costCollectorID
     *
     *   EXIT:  returns the cursor returned (as out parameter 4) by
     *		WAREUSER.SAO_REPORTS.CUMULATIVE_BALANCE_REPORT_PROC, or null if any errors.
     *		The statement is freed before returning null; a returned cursor keeps it
     *		open until the caller is done and calls freeDatabaseResources(), as main does.
     *
     */
    public ResultSet getCumulativeBalanceReport()
    {
	System.err.println("getCumulativeBalanceReport(): ENTRY!");
	System.err.flush();

	// All three inputs must be non-empty. Otherwise null is returned before any statement is
	// prepared.
	if (this.calendarYear == null || this.calendarYear.length() <= 0)
	{
	    Utilities.tempLog(CLASS_NAME + ".getCumulativeBalanceReport() WARNING -- calendarYear is NULL or empty");
	    return null;
	}

	if (this.calendarMonthName == null || this.calendarMonthName.length() <= 0)
	{
	    Utilities.tempLog(CLASS_NAME + ".getCumulativeBalanceReport() WARNING -- calendarMonthName is NULL or empty");
	    return null;
	}

	if (this.costCollectorID == null || this.costCollectorID.length() <= 0)
	{
	    Utilities.tempLog(CLASS_NAME + ".getCumulativeBalanceReport() WARNING -- costCollectorID is NULL or empty");
	    return null;
	}

	java.sql.ResultSet rs = null;

	try
	{
	    Object o = null;

	    // With no connection, o and rs stay null and null is returned.
	    if (this.connection == null)
	    {
		System.err.println("this.connection == null!!");
	    }

	    else    // 'connection' Exists
	    {
		// Get ready . . .
		this.cstmt = this.connection.prepareCall("{call WAREUSER.SAO_REPORTS.CUMULATIVE_BALANCE_REPORT_PROC(?,?,?,?) }");
		System.err.println(this.getClass().getName() + ": cstmt = " + this.cstmt);

		// Register out parameter
		this.cstmt.registerOutParameter(4, OracleTypes.CURSOR);	    // Oracle cursor type

		// Bind the input parameters
		this.cstmt.setObject(1, this.calendarYear);
		this.cstmt.setObject(2, this.calendarMonthName);
		this.cstmt.setObject(3, this.costCollectorID);

		System.err.println("Executing WAREUSER.SAO_REPORTS.CUMULATIVE_BALANCE_REPORT_PROC('"
                                                + this.calendarYear + "', '"
                                                + this.calendarMonthName + "', '"
                                                + this.costCollectorID + "')"
		);

		// Okay, baby, run it!
		long rslt = cstmt.executeUpdate();

		// The cursor is read only when the update count is positive. Otherwise o stays null and
		// null is returned.
		if (rslt > 0)	    // Means true
		{
		    o = this.cstmt.getObject(4);

		    System.err.println(o + "");     // Show it
		}

		else	// --> false
		{
		    System.err.println("rslt <= 0 ==> " + rslt);
		}

		System.err.flush();

		if (o != null)
		{
		    System.err.println("Return class = " + o.getClass().getName());
		    // getObject on a CURSOR out parameter yields a ResultSet.
		    rs = (java.sql.ResultSet)o;

		    System.err.println("Return (CAST) rs => " + rs);
		    System.err.flush();
		}

		else
		{
		    System.err.println("Return class null => " + o);
		}

	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	finally
	{
	    // The statement is freed only when no cursor is returned. Closing it can close the cursor
	    // obtained from it.
	    try
	    {
		if (rs == null)
		    this.freeDatabaseResources();
	    }
	    catch(Throwable tr)	// 'Exception' is too narrow!
	    {
		tr.printStackTrace();

		System.err.println("getCumulativeBalanceReport(): exception in freeDatabaseResources() = " + tr);
	    }

	    System.err.println("getCumulativeBalanceReport(): EXIT with rs = " + rs);
	    System.err.flush();

	    // Returning from finally discards any exception still propagating, so callers see only a
	    // result set or null.
	    return rs;
	}
    }

    /**
     *   ENTRY:  Invokes 'WAREUSER.SAO_REPORTS.CUMULATIVE_BALANCE_REPORT_FUNC',
     *		which is a function defined within package SAO_REPORTS (in DataMart).
     *
     *	Needs valid values for:
     *		- calendarYear
     *		- calendarMonthName
     *		- costCollectorID
     *
     *   EXIT:  returns the (function!) cursor returned by
     *		WAREUSER.SAO_REPORTS.CUMULATIVE_BALANCE_REPORT_FUNC,
     *		or null if any errors. The cursor has already been browsed and closed.
     *
     */
    public ResultSet getCumulativeBalanceReportFunc()
    {
	System.err.println("getCumulativeBalanceReportFunc(): ENTRY!");
	System.err.flush();

	if (this.calendarYear == null || this.calendarYear.length() <= 0)
	{
	    Utilities.tempLog(CLASS_NAME + ": getCumulativeBalanceReport() WARNING -- calendarYear is NULL or empty");
	    return null;
	}

	if (this.calendarMonthName == null || this.calendarMonthName.length() <= 0)
	{
	    Utilities.tempLog(CLASS_NAME + ": getCumulativeBalanceReport() WARNING -- calendarMonthName is NULL or empty");
	    return null;
	}

	if (this.costCollectorID == null || this.costCollectorID.length() <= 0)
	{
	    Utilities.tempLog(CLASS_NAME + ": getCumulativeBalanceReport() WARNING -- costCollectorID is NULL or empty");
	    return null;
	}

	java.sql.ResultSet rs = null;

	try
	{
	    Object o = null;

	    if (this.connection == null)
	    {
		System.err.println("this.connection == null!! Returning . . .");
	    }

	    else    // connection exists
	    {
		// Get a statement ready . . .
		this.cstmt = this.connection.prepareCall("{? = call WAREUSER.SAO_REPORTS.CUMULATIVE_BALANCE_REPORT_FUNC(?,?,?) }" );
		System.err.println(this.getClass().getName() + ": cstmt = " + this.cstmt);

		// Cursor result, then the input parameters
		this.cstmt.registerOutParameter(1, OracleTypes.CURSOR);
		// With "? =" the function result is parameter 1, so the inputs move to 2-4, unlike the
		// procedure call.
		this.cstmt.setString(2, this.calendarYear);
		this.cstmt.setString(3, this.calendarMonthName);
		this.cstmt.setString(4, this.costCollectorID);

		// Hit it!
		long rslt = cstmt.executeUpdate();
		// Result:

		if (rslt > 0)	    // Means true
		{
		    // As in the procedure call, the cursor is fetched only for a positive update count.
		    o = this.cstmt.getObject(1);
		    System.err.println("getCumulativeBalanceReportFunc:: rslt > 0. OBJECT o " + o);
		}

		System.err.println("getCumulativeBalanceReportFunc:: RSLT = " + rslt); // Show it

		// Do it -- plain cast
		rs = (java.sql.ResultSet) o;
		System.err.println("getCumulativeBalanceReportFunc:: Returned rs => " + rs);

                // If o was null, rs is null and this call throws NullPointerException. The catch
                // then frees the statement and null is returned.
                rs.getMetaData().getColumnCount();

                // Show it! (also closes the statement and the result set)
                this.browseRs(rs, cstmt);
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    // browseRs may already have closed the statement. freeDatabaseResources still clears the
	    // field.
	    try { this.freeDatabaseResources(); } catch(Throwable tr) { tr.printStackTrace(); }
	}
	finally
	{
	    System.err.println("getCumulativeBalanceReportFunc(): EXIT with rs = " + rs);
	    System.err.flush();

	    // Returning from finally discards any pending exception. A non-null rs here has already
	    // been closed by browseRs.
	    return rs;
	}
    }

    /**
     *   ENTRY:  Routine runs an embedded ("dynamic") query by opening a ref cursor
     *		in a PL/SQL block.
     *
     *	Needs valid values for:
     *		- calendarYear
     *		- calendarMonthName
     *		- costCollectorID
     *
     *   EXIT:  returns the (dynamic) cursor returned by
     *		the embedded SQL statement, after it has been browsed and closed.
     *
     */
    public ResultSet getCumulativeBalanceReportDyna()
    {
	System.err.println("getCumulativeBalanceReportDyna(): ENTRY!");
	System.err.flush();

	if (this.calendarYear == null || this.calendarYear.length() <= 0)
	{
	    Utilities.tempLog(CLASS_NAME + ".getCumulativeBalanceReportDyna() WARNING -- calendarYear is NULL or empty");
	    return null;
	}

	if (this.calendarMonthName == null || this.calendarMonthName.length() <= 0)
	{
	    Utilities.tempLog(CLASS_NAME + ".getCumulativeBalanceReportDyna() WARNING -- calendarMonthName is NULL or empty");
	    return null;
	}

	if (this.costCollectorID == null || this.costCollectorID.length() <= 0)
	{
	    Utilities.tempLog(CLASS_NAME + ".getCumulativeBalanceReportDyna() WARNING -- costCollectorID is NULL or empty");
	    return null;
	}

	////////////////////////////////////////
	// Embedded Dynamic SQL in Java Routine:
	////////////////////////////////////////
	String  selectStatement =	    "SELECT "
					    + "AL4.COST_COLLECTOR_NAME "
						+ "\"ccName\", "
					    + "decode(AL1.LEVEL1_CATEGORY,'Principal','Cumulative Principal', "
						+ "'Net Expenses','Cumulative Expendable Balance', AL1.LEVEL1_CATEGORY) "
						+ "\"l1Category\", "
					    + " sum(AL2.Cumulative_Amount * -1) \"Unexpended\", "
					    + " sum(AL2.MONTH_END_COMMITMENT_AMOUNT * -1) \"Commitments\", "
					    + " sum((AL2.Cumulative_Amount * -1) - (AL2.Month_End_Commitment_Amount * -1)) "
						+ " \"Uncommitted\" "
				    + " FROM WAREUSER.GL_ACCOUNT_REPORT AL1, "
					+ " WAREUSER.BALANCES_BY_FISCAL_PERIOD_WEB AL2, "
					+ " WAREUSER.TIME_MONTH AL3, WAREUSER.COST_COLLECTORS_ACCESSIBLE_WEB AL4 "
				    + "WHERE AL3.CALENDAR_YEAR = ?"
					;

	String  calendarMonthClause = " AND AL3.CALENDAR_MONTH_NAME = ?";
	String  ccIDClause	   = " AND AL4.COST_COLLECTOR_ID = ?";
	// These clauses start with AND, so they must follow the WHERE on calendar year. The GROUP BY
	// closes the query. All values are bound, never concatenated.
	String  fixedClauses	  =	  " AND AL1.GL_ACCOUNT_KEY=AL2.GL_ACCOUNT_KEY "
					+ "AND AL3.TIME_MONTH_KEY=AL2.TIME_MONTH_KEY "
					+ " AND AL4.COST_COLLECTOR_KEY=AL2.COST_COLLECTOR_KEY "
					+ "AND AL1.REPORT_TYPE='Finboard/GSC Cost Element Group' "
					+ " group by AL4.cost_collector_id, AL4.cost_collector_name, AL3.calendar_year, AL3.calendar_month_name, AL1.level1_category";

	///////////////////////////
	// Managing it:  DECLARATIONS
	///////////////////////////
	this.cstmt = null;
	ResultSet rs = null;

	try
	{
	    Object o = null;

	    if (this.connection == null)
	    {
		System.err.println("this.connection == null!! Returning . . .");
	    }

	    else	// 'connection' exists
	    {
		////////////////////////////////////////
		// Wrap the query in a PL/SQL block that
		// opens a ref cursor for it
		////////////////////////////////////////

		String dyna_stmt =  "begin " +
				    "open ? for "
				    + selectStatement
				    + calendarMonthClause
				    + ccIDClause
				    + fixedClauses
				    + "; "
				    + "end; "
				    ;

		// Get a statement ready . . .
		this.cstmt = this.connection.prepareCall(dyna_stmt);
		System.err.println(this.getClass().getName() + ": cstmt = " + this.cstmt);

		// The ref cursor is the first placeholder ("open ? for"), so the query's placeholders are
		// 2-4 in the order year, month, collector.
		this.cstmt.registerOutParameter(1, OracleTypes.CURSOR);     // 'ref cursor'

		// Bind the input parameters
		this.cstmt.setString(2, this.calendarYear);
		this.cstmt.setString(3, this.calendarMonthName);
		this.cstmt.setString(4, this.costCollectorID);

		// Do it!
		this.cstmt.execute();

		// Get it
		rs = ((OracleCallableStatement) this.cstmt).getCursor(1);
		// getCursor is Oracle-specific, and the cast requires the driver's own statement class.
		int colCount = rs.getMetaData().getColumnCount();
		System.err.println("RETURNED rs => " + rs + ", RETURNED colCount = " + colCount);

		// Reads the five selected columns of every row. This leaves the cursor at its end, so the
		// browseRs in finally prints only headers and its no-rows message.
		while(rs.next()) // Show it
		{
		    o = rs.getObject(1);
		    System.err.println("DYNA: 1. Got object= " + o);

		    o = rs.getObject(2);
		    System.err.println("DYNA: 2. Got object= " + o);

		    o = rs.getObject(3);
		    System.err.println("DYNA: 3. Got object= " + o);

		    o = rs.getObject(4);
		    System.err.println("DYNA: 4. Got object= " + o);

		    o = rs.getObject(5);
		    System.err.println("DYNA: 5. Got object= " + o);
		}
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	finally
	{
	    // Runs on every exit. It closes the statement, and the result set when there is one, so
	    // the returned rs is always closed.
	    browseRs(rs, cstmt);
	    System.err.println("getCumulativeBalanceReportDyna(): EXIT with rs = " + rs);
	    System.err.flush();
	    return rs;
	}
    }

    /**
     *  Declared and used privately, but retained for both test/example access&usage.
     *
     *  ***************************************************************************
     *
     *  ENTRY: * Takes a ResultSet 'rs' on input as a 'browsable' result set, and
     *		 displays its contants in 'object form':
     *
     *		-- column names are displayed, separated by '|', and
     *		   a [terminating] newline;
     *		-- each (object) column value of each data row is displayed
     *		   on a line of its own.
     *
     *  Used in cabrb/gcbr (i.e., this class) during testing.
     *
     */
    private static void browseRs(ResultSet rs)
    {
	if(rs == null)
	{
	    System.err.println("browseRs(1): CANNOT process NULL rs!");
	    return;
	}

	System.err.println("browseRs(1): ENTRY!");

	// Grease the wheels . . .
	Object o;

	try
	{
	    ResultSetMetaData rsmd = rs.getMetaData();
	    System.err.println("browseRs: RSMD = " + rsmd);
	    int    cols = rsmd.getColumnCount();
	    System.err.println("browseRs(1): COLS = " + cols);

	    // Names
	    int x = 1;
	    // Stops before the last column so the final name ends the line without a trailing '|'.
	    // With 3 columns: "A|B|" then "C".
	    for(x = 1; x < cols; ++x)
	    {
		// Names f/c1-c(n-1)
		System.err.print(rsmd.getColumnName(x) + "|");
	    }

	    // The final guy -- doesn't need a thing . . .
	    System.err.println(rsmd.getColumnName(x));
	    System.err.flush();

	    // NOW we get the data . . .
	    x = 0;	// Init.

	    while(rs.next())
	    {
			++x;

			// Labels are 0-based, while getObject is 1-based.
			for(int y = 0; y < cols; ++y)
			{
				o = rs.getObject(y + 1);
				System.err.println("Column " + y + " => " + o);
				System.err.flush();
			}
	    }

	    // x counts the data rows
	    if(x == 0)
	    {
			System.err.println("browserRs(1): NO ROWS???");
	    }
	}
	catch(Exception e)
	{
	    System.err.println("Exception in browseRs(1): " + e);
	    System.err.flush();
	    e.printStackTrace();
	}

	System.err.println("browseRs(1): EXIT!");
	System.err.flush();
    }

    /**
     *  To be used privately, but retained for both test/example access&usage.
     *
     *  ****************************************************************************
     *
     *  ENTRY: * Takes a ResultSet 'rs' on input as a 'browsable' result set, and
     *		 displays its contants in 'object form':
     *
     *		-- column labels are displayed, separated by '|', and
     *		   a [terminating] newline;
     *		-- each (object) column value of each data row is logged
     *		   on a line of its own.
     *
     *  EXIT:  the statement 'stmt' and the result set 'rs' are closed.
     *
     *  Used in cabrb/gcbr (i.e., this class) during testing.
     */

private static void browseRs(ResultSet rs, Statement stmt)
{
    // The statement is still closed when rs is null, so callers can hand it over in every case.
    if(rs == null)
    {
	System.err.println("browseRs(2) : CANNOT process NULL rs!");
	try { if(stmt != null) stmt.close(); } catch(Exception e) { e.printStackTrace(); }
	return;
    }

    System.err.println("browseRs(2) : ENTRY!");

    // Grease the wheels . . .
    Object o;

    try
    {
	ResultSetMetaData rsmd = rs.getMetaData();
	System.err.println("browseRs(2): RSMD = " + rsmd);
	int    cols = rsmd.getColumnCount();
	System.err.println("browseRs(2): COLS = " + cols);

	// Names
	int x = 1;
	for(x = 1; x < cols; ++x)
	{
	    // Names f/c1-c(n-1)
	    System.err.print(rsmd.getColumnLabel(x) + "|");
	}

	// The final guy -- doesn't need a thing . . .
	System.err.println(rsmd.getColumnLabel(x));
	System.err.flush();

	// NOW we get the data . . .
	x = 0;	// Init.
	while(rs.next())
	{
	    Utilities.tempLog("browseRs(2): DATA ROW FOUND!");
	    ++x;

	    for(int y = 0; y < cols; ++y)
	    {
		o = rs.getObject(y + 1);
		Utilities.tempLog("DATA: Column " + y + " => " + o);
		System.err.flush();
	    }
	}

	// x counts the data rows
	if(x == 0)
	{
	    Utilities.tempLog("browserRs(2): NO ROWS???");
	}
    }

    catch(Exception e)
    {
	Utilities.tempLog("Exception in browseRs(2): " + e);
	System.err.flush();
	e.printStackTrace();
    }

    finally
    {
	// The statement is closed before the result set. Each close has its own try, so a failure in
	// one does not skip the other.
	try
	{
		if(stmt != null)
		{
			stmt.close();
		}

		Utilities.tempLog("browseRs(2): " + stmt + " (associated) closed!");
		stmt = null;
	}
	catch(Exception ie)
	{
		ie.printStackTrace();
		stmt = null;
	}

	try
	{
	    if(rs != null)
	    {
		rs.close();
	    }

	    Utilities.tempLog("browseRs(2): " + rs + " (rs) closed!");
	    rs = null;
	}

	catch(Exception e2)
	{
	    e2.printStackTrace();
	    rs = null;
	}

	System.err.println("browseRs(2) : EXIT!");
	System.err.flush();
    }
}


    /**
     * Implements finalization, freeing the database statement, if any.
     */
    protected void finalize() throws Throwable
    {
	// Also reached through freeDatabaseResources. Clearing the field makes a second call do
	// nothing.
	if(this.cstmt != null)
	{
	    try
	    {
		this.cstmt.close();
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
	    }
	    finally
	    {
		this.cstmt = null;
	    }
	}
    }

    /**
     * The explicit way to close the statement. Call it once a returned cursor has been read.
     */
    protected void freeDatabaseResources() throws Throwable
    {
	finalize();
    }

    /**
     * This 'main' method uses an "example" ('blank' connection - 'wwwuser', and 'null' password)
     * for testing (you can use whatever you like, but make sure you feed it to the underlying
     * JDBC driver which is connecting you, i.e., 'oci' and/or 'jdbc:oracle:thin:' as a Connection prefix).
     *
     */
    public static void main(String[] TheArgs) throws Exception
    {
	final String WWW_USER = "WWWUSER";
	final String OTHER_USER = "TESTUSER";

	// Args: [0] is appended to the oci prefix as the connect target, [1] is the login, [2] is the
	// password. Missing args keep these defaults.
	String jdbcDriverPrefix = "jdbc:oracle:oci:@"; // default
	String login = "wwwuser";
	String password = null;

	if(TheArgs.length > 0)
	{
	    jdbcDriverPrefix = jdbcDriverPrefix + TheArgs[0];
	}

	if(TheArgs.length > 1)
	{
	    login = TheArgs[1];
	}

	if(TheArgs.length > 2)
	{
	    password = TheArgs[2];
	}

	Connection connection = DriverManager.getConnection(jdbcDriverPrefix, login, password);

	UserBean ub = new UserBean();
	ub.setConnection(connection);

	System.err.println("Getting (default) current user = " + ub.getUser());

	System.err.println("Setting current user to " + WWW_USER);
	ub.setUser(WWW_USER);
	System.err.println("Getting current user = " + ub.getUser());

	System.err.println("Setting current user to " + OTHER_USER);
	ub.setUser(OTHER_USER);

	System.err.println("FINAL: CURRENT USER = " + ub.getUser());

	// ANNOUNCE:  Unit Test Parameters
	String[] monthArr = { "January",
				    "February",
				    "March",
				    "April",
				    "May",
				    "June",
				    "July",
				    "August",
				    "September",
				    "October",
				    "November",
				    "December" };

	String[] yearArr = { "1998",
				"1999",
				"2000",
				"2001",
				"2002",
				"2003" };

	String[] costId_arr = { "6890773",
				    "1735800",
				    "1735801",
				    "1735802",
				    "1735803",
				    "1735804",
				    "1735805",
				    "1735806",
				    "1735807",
				    "1738000",
				    "1740800",
				    "1741200",
				    "1742100",
				    "1742101",
				    "1766200",
				    "1766201",
				    "1766203" };

	int costIdLen = costId_arr.length;
	int yearArrLen = yearArr.length;
	int monthArrLen = monthArr.length;
	int x, y, zz;

	ResultSet rs = null;

	///////////////////////////
	// Managing it:  SQL Logging
	///////////////////////////
	if(logSQL == true)
	{
	    File f = null;

	    try
	    {
		// The path is relative to the working directory. Mode "rw" creates the file if it is
		// missing and does not truncate it.
		f = new File("CABRPT.SQL");

		if(f.exists())
		{
		    Utilities.tempLog("f = " + f);
		}

		raf = new RandomAccessFile(f, "rw");
		Utilities.tempLog("" + raf + " raf( " + f + " ) opened!");
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
	    }
	}

	System.err.println("Connection Used for cabrb = " + connection);
	System.err.println("UserBean's connection = " + ub.getConnection());

	// Make the bean ready . . .
	CumulativeAccountBalanceReportBean bean = new CumulativeAccountBalanceReportBean();
	// Condition, with db connection
	bean.setConnection(connection);

	//// Go get the result set:
	// Embedded JDBC -- set up input parameters . . .

	for(x = 0; x < yearArrLen; ++x)
	{
	    // Covers 6 years x 12 months x 17 IDs = 1224 procedure calls.
	    for(y = 0; y < monthArrLen; ++y)
	    {
		for(zz = 0; zz < costIdLen; ++zz)
		{
		    bean.setCalendarYear(yearArr[x]);
		    bean.setCalendarMonthName(monthArr[y]);
		    bean.setCostCollectorID(costId_arr[zz]);

		    Utilities.tempLog("Params for getCumulativeBalanceReportFunc ==> ('"    
					+ yearArr[x] + "', '"
					+ monthArr[y] + "', '"
					+ costId_arr[zz]
					+ "')");

		    // Do it . . . RUN it:  Get the result set variety:  "Plain" Procedure:
		    rs = bean.getCumulativeBalanceReport();

		    // Show it!
		    CumulativeAccountBalanceReportBean.browseRs(rs);

		    // Let go of database resources
		    try
		    {
			// Closes the statement, and with it the cursor just browsed. After a null rs the
			// statement was already freed, so this does nothing.
			bean.freeDatabaseResources();
		    }
		    catch(Throwable tr)     // Make 'wide'
		    {
			tr.printStackTrace();

			System.err.println("getCumulativeBalanceReport(): exception in freeDatabaseResources() = " + tr);
		    }
		}
	    }
	}

	// Close our log file . . .
	if(logSQL == true)
	{
	    try
	    {
		    // raf is null if opening failed. The NullPointerException that follows is caught here.
		    raf.close();
		    Utilities.tempLog("" + raf + " (raf) closed!");
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
	    }

	    finally
	    {
		raf = null;
	    }
	}

	// DONE -- close the connection

	connection.close();
	Utilities.tempLog("" + connection + " (conn) closed!");
	connection = null;


    }   // 'main'
}
