package edu.mit.is.warehouse.financial.reports.sao.beans;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleTypes;

/**
 * This class is meant as a utilities kit for the SAO Client. It keeps "state" (authenticatedUser), yet still provides general services such as getLastLoadedDate
 * for any table.
 * 
 * Also, it is very important that a connection be set, prior to any call to use any of the 'do' methods.
 * 
 */
public class UtilityBean implements Serializable
{

    /**
     * Rebuilt on every getCostCollectors call. It is null when the last query could not run or
     * failed.
     */
    private List costCollectors;

    private String authenticatedUser;

    /**
     * Result of the last doGetLastLoadedDate call. It is null unless that query returned a
     * non-null date.
     */
    private String tableLoadedDate;

    private String table;

    /**
     * Last loaded dates keyed by table name. Entries are added and never removed, so a date found
     * once is returned for the life of this bean.
     */
    private Map map = new HashMap();

    /**
     * Supplied by the caller and never closed by this class.
     */
    private Connection conn;

    private String className;

    private boolean verbose;

    {
        setVerbose(false);
        // Prefix for log messages: the full class name followed by ": ".
        className = getClass().getName() + ": ";
    }

    /**
     * <code>setVerbose</code> method here.
     * 
     * @param b
     *                set it verbose or not (useful for debugging)
     */
    public void setVerbose(boolean b)
    {
        this.verbose = b;
    }

    /**
     * <code>getVerbose</code> method
     * 
     * @return verbose
     */
    public boolean getVerbose()
    {
        return this.verbose;
    }

    /**
     * Set the Connection to use for all selects.
     * 
     * @param conn
     *                the Connection to set
     */
    public synchronized void setConnection(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * Method getCostCollectors.
     * 
     * @return List of Cost Collectors
     */
    public List getCostCollectors()
    {
        // Queries the database on every call; no list is cached.
        doGetCostCollectors();
        return costCollectors;
    }

    /**
     * For setting the table. Call this before getting the lastLoadedDate!!
     * 
     * @param table
     *                the table
     */
    public void setTable(String table)
    {
        this.table = table;

    }

    /**
     * Get the table.
     * 
     * @return String
     */
    public String getTable()
    {
        return table;
    }

    /**
     * Retrieve the last loaded date of the current table.
     * 
     * @return String
     */
    public String getLastLoadedDate()
    {
        // if the table isn't in the map, so it isn't already known, do a query
        String result = (String) map.get(table);
        // A cached date is returned trimmed; a date fetched by this call is returned as read.
        if (result != null)
            return result.trim();
        else
            // get the flag and update the table
            doGetLastLoadedDate(table);
        // Null results are not cached, so a table with no row, or a failed query, is queried again
        // on the next call.
        if (tableLoadedDate != null)
            map.put(table, tableLoadedDate);
        return tableLoadedDate;
    }

    /**
     * Method setAuthenticatedUser. Call this BEFORE retrieving any lists or loaded dates!
     * 
     * @param authenticatedUser
     *                The authenticatedUser to set. It is trimmed and upper-cased.
     */
    public void setAuthenticatedUser(String authenticatedUser)
    {
        // Not synchronized; this is NOT thread safe.
        if (authenticatedUser == null)
        {
            Utilities.tempLog(className
                    + "setAuthenticatedUser() trying to set authenticatedUser to null. "
                    + "Call setAuthenticatedUser(NN) first!");
            // A null argument leaves any earlier user in place.
            return;
        }
        // Stored trimmed and upper-cased, for example " abc " becomes "ABC". This is the value
        // passed to the cost collector function.
        this.authenticatedUser = authenticatedUser.trim();
        this.authenticatedUser = this.authenticatedUser.toUpperCase();
    }

    /**
     * Method getAuthenticatedUser.
     * 
     * @return String
     */
    public String getAuthenticatedUser()
    {
        return authenticatedUser;
    }

    /**
     * Selects the list of cost collectors
     */
    private void doGetCostCollectors()
    {
        // Cleared first so that a missing connection or user, or a failed query, yields null
        // rather than the previous list.
        costCollectors = null;
        if (conn == null)
        {
            Utilities.tempLog(className + " conn is null. "
                    + "Call setConnection(.) first!");
            return;
        }

        if (authenticatedUser == null)
        {
            Utilities.tempLog(className + " authenticatedUser is null. "
                    + "Call setAuthenticatedUser(NN) first!");
            return;
        }

        ResultSet rset = null;
        CallableStatement cs = null;

        try
        {
            // TODO: Get rid of hard coded strings!
            cs = conn
                    .prepareCall("{ ? = call WAREUSER.SAO_REPORTS.GET_COST_COLLECTOR_LIST(?)}");

            // Parameter 1 is the function's return value, a REF CURSOR. Registering it as
            // OracleTypes.CURSOR makes getObject(1) return a ResultSet.
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setString(2, authenticatedUser);

            cs.execute();

            rset = (ResultSet) cs.getObject(1);

            // Now step through the result set, and return the cost collectors
            // as a list
            int counter = 0;
            Object item = null;
            costCollectors = new ArrayList(); // clear it each time

            while (rset.next())
            {
                item = rset.getObject(1);
                costCollectors.add(item);
                System.out.println(++counter + ". " + item);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A partly filled list is dropped; callers get either the whole list or null.
            costCollectors = null;
        }
        finally
        {
            // The cursor's result set is closed before the statement that produced it.
            freeResultSet(rset);
            freeStatement(cs);
        }
    }

    /**
     * Selects the last loaded date of the given table (Oracle specific).
     * 
     */
    private void doGetLastLoadedDate(String table)
    {
        // Reset first so that a missing connection or a failed query leaves null.
        tableLoadedDate = null;
        if (conn == null)
        {
            Utilities.tempLog(className + "doGetLastLoadedDate() -- conn is null. "
                    + "Call setConnection(.) first!");
            return;
        }
        ResultSet rset = null;
        PreparedStatement pstmt = null;

        String lastLoadedDate = null, sql = null;

        sql = "select last_load_date from WAREUSER.base_table where table_name = ?";

        int i = 0;
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, table);
            rset = pstmt.executeQuery();

            Utilities.tempLog(className
                    + "DEBUG:: doGetLastLoadedDate() -- executeQuery() returned "
                    + rset);

            // If several rows match, the last one read wins; no row leaves the date null.
            while (rset.next())
            {
                Utilities.tempLog("DEBUG: In rset loop, for llDate -- #"
                        + (++i));

                lastLoadedDate = rset.getString(1);

                if (rset.wasNull())
                { // e.g. when java.sql.Date is SQL null
                    Utilities
                            .tempLog("DEBUG: rset loop -> llDate caused rset.wasNull()!");
                }
            }

            if (i <= 0)
                Utilities.tempLog("DEBUG: empty rset????");
            Utilities.tempLog(className
                    + "DEBUG:: doGetLastLoadedDate(" + "'" + table + "'"
                    + ") ==> LLDATE == " + lastLoadedDate);

            // Assigned only after the loop completes, so an exception before this leaves
            // tableLoadedDate null.
            tableLoadedDate = lastLoadedDate;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            freeResultSet(rset);
            freeStatement(pstmt);
        }

    } // end doGetLastLoadedDate helper

    /**
     * Helper method to free ResultSet.
     * 
     * @param rset
     */
    private void freeResultSet(ResultSet rset)
    {
        // Close failures are printed, not thrown, so the caller's finally block still goes on to
        // close the statement.
        try
        {
            if (rset != null)
            {
                rset.close();
                rset = null;
            }
            else
            {
                Utilities
                        .tempLog(className
                                + "WARNING:: attempt to free null java.sql.ResultSet (ignored)!");
            }
        }
        catch (Exception ignore)
        {
            ignore.printStackTrace();
        }
        finally
        {
            rset = null;
        }

    }

    /**
     * Helper method to free a Statement.
     * 
     * @param stmt -
     *                The Statement
     */
    private void freeStatement(Statement stmt)
    {
        // Close failures are printed, not thrown; a null statement is only logged.
        try
        {
            if (stmt != null)
            {
                stmt.close();
                stmt = null;
            }
            else
            {
                Utilities
                        .tempLog(className
                                + "WARNING:: attempt to free null java.sql.Statement (ignored)!");
            }
        }
        catch (Exception ignore)
        {
            ignore.printStackTrace();
        }
        finally
        {
            stmt = null;
        }

    }

    /**
     * Main method, for testing
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {

        // Test all of the methods
        Connection conn = DriverManager.getConnection(
                "jdbc:oracle:oci:@dbhost.example", "wwwuser", "<password>");

        final UtilityBean ub = new UtilityBean();
        ub.setConnection(conn);
        ub.setVerbose(true);
        // Listing open cursors before and after the calls lets the two lists be compared to see
        // whether the statements were closed.
        ub.getOpenCursors(conn);

        String table = "WH_BALANCES_BY_FISCAL_PERIOD";
        ub.setTable(table);

        System.err.println("Last loaded date for table '" + table + "' = "
                + ub.getLastLoadedDate());

        UserBean usrBean = new UserBean();
        System.err.println("Setting UserBean user to jdoe");
        usrBean.setConnection(conn);
        usrBean.setUser("JDOE");

        String user = usrBean.getUser();
        System.err.println("Rechecking UserBean. user = " + user);

        // This call sets the authenticatedUser (on the bean instance)
        ub.setAuthenticatedUser(user);

        System.err.println("CostCollectorList = " + ub.getCostCollectors());

        ub.getOpenCursors(conn);
    }

    private void getOpenCursors(Connection conn)
    {

        // Does nothing unless verbose is set.
        if (!getVerbose())
            return;
        System.out.println("Open Cursors for Connection " + conn + " are : ");
        try
        {
            Statement st = conn.createStatement();

            ResultSet rs = st.executeQuery("select SQL_TEXT from V$OPEN_CURSOR");

            while (rs.next())
            {
                System.out.println("Cursor's sql text is " + rs.getString(1));
            }
            rs.close();
            rs = null;
            st.close();
            st = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

}
