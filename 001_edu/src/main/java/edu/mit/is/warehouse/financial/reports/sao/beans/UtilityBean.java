package edu.mit.is.warehouse.financial.reports.sao.beans;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleTypes;

public class UtilityBean implements Serializable {

    private String authenticatedUser, tableLoadedDate, table;
    private List costCollectors;
    // a map of [table --> table's last load date]
    private Map map = new HashMap();
    private Connection conn;
    private String className = getClass().getName() + ": ";
    private boolean verbose = false;

    public void setVerbose(boolean b) {
        verbose = b;
    }

    public boolean getVerbose() {
        return verbose;
    }

    // called from parent to set connection
    public synchronized void setConnection(Connection x) {
        conn = x;
    }

    public List getCostCollectors() {
        doGetCostCollectors();
        return costCollectors;
    }

    public void setTable(String s) {
        table = s;
    }

    public String getTable() {
        return table;
    }

    public String getLastLoadedDate() {
        String s = (String)map.get(table);
        if (s != null) {
            return s.trim();
        } else {
            doGetLastLoadedDate(table);
            if (tableLoadedDate != null) {
                map.put(table, tableLoadedDate);
            }
            return tableLoadedDate;
        }
    }

    public void setAuthenticatedUser(String u) {
        if (u == null) {
            Utilities.tempLog(className + "setAuthenticatedUser() trying to set authenticatedUser to null. " +
                              "Call setAuthenticatedUser(NN) first!");
            return;
        }
        authenticatedUser = u.trim();
        // make the user id uppercase
        authenticatedUser = authenticatedUser.toUpperCase();
    }

    public String getAuthenticatedUser() {
        return authenticatedUser;
    }

    private void doGetCostCollectors() {
        if (conn == null) {
            Utilities.tempLog(className + " conn is null. Call setConnection(.) first!");
            return;
        } else if (authenticatedUser == null) {
            Utilities.tempLog(className + " authenticatedUser is null. Call setAuthenticatedUser(NN) first!");
            return;
        }
        CallableStatement pstmt = null;
        ResultSet rset = null;

        try {
            pstmt = conn.prepareCall("{ ? = call WAREUSER.SAO_REPORTS.GET_COST_COLLECTOR_LIST(?)}");
            pstmt.registerOutParameter(1, OracleTypes.CURSOR);
            pstmt.setString(2, authenticatedUser);
            pstmt.execute();
            rset = (ResultSet)pstmt.getObject(1);
            // for debugging purposes
            int debugCounter = 0;
            Object myObject = null;
            // the field 'costCollectors' is reset to a fresh List on every call
            costCollectors = new ArrayList();
            while (rset.next()) {
                myObject = rset.getObject(1);
                costCollectors.add(myObject);
                System.out.println(++debugCounter + ". " + myObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            freeResultSet(rset);
            freeStatement(pstmt);
        }
        return;
    }

    private void doGetLastLoadedDate(String tabName) {
        if (conn == null) {
            Utilities.tempLog(className + "doGetLastLoadedDate() -- conn is null. Call setConnection(.) first!");
            return;
        }
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        int debugCounter = 0;
        String s = "select last_load_date from WAREUSER.base_table where table_name = ?";
        String llDate = null;
        try {
            pstmt = conn.prepareStatement(s);
            pstmt.setString(1, tabName);
            rset = pstmt.executeQuery();
            Utilities.tempLog(className + "DEBUG:: doGetLastLoadedDate() -- executeQuery() returned " + rset);
            while (rset.next()) {
                Utilities.tempLog("DEBUG: In rset loop, for llDate -- #" + ++debugCounter);
                llDate = rset.getString(1);
                if (rset.wasNull()) {
                    Utilities.tempLog("DEBUG: rset loop -> llDate caused rset.wasNull()!");
                }
            }
            if (debugCounter <= 0) {
                Utilities.tempLog("DEBUG: empty rset????");
            }
            Utilities.tempLog(className + "DEBUG:: doGetLastLoadedDate('" +
                              tabName + "') ==> LLDATE == " + llDate);
            tableLoadedDate = llDate;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            freeResultSet(rset);
            freeStatement(pstmt);
        }
        return;
    }

    private void freeResultSet(ResultSet rset) {
        try {
            try {
                if (rset != null) {
                    rset.close();
                } else {
                    Utilities.tempLog(className + "WARNING:: attempt to free null java.sql.ResultSet (ignored)!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            rset = null;
        }
        return;
    }

    private void freeStatement(Statement st) {
        try {
            try {
                if (st != null) {
                    st.close();
                } else {
                    Utilities.tempLog(className + "WARNING:: attempt to free null java.sql.Statement (ignored)!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            st = null;
        }
        return;
    }

    public static void main(String[] args) throws Exception {
        Connection conn =
            DriverManager.getConnection("jdbc:oracle:oci:@dbhost.example", "wareuser", "<password>");
        UtilityBean utilityBean = new UtilityBean();
        utilityBean.setConnection(conn);
        utilityBean.setVerbose(true);
        utilityBean.getOpenCursors(conn);
        String table = "WH_BALANCES_BY_FISCAL_PERIOD";
        utilityBean.setTable(table);

        System.err.println("Last loaded date for table '" + table + "' = " + utilityBean.getLastLoadedDate());

        UserBean userBean = new UserBean();
        System.err.println("Setting UserBean user to " + "testuser");
        userBean.setConnection(conn);
        userBean.setUser("TESTUSER");
        String s = userBean.getUser();
        System.err.println("Rechecking UserBean. user = " + s);
        utilityBean.setAuthenticatedUser(s);
        System.err.println("CostCollectorList = " + utilityBean.getCostCollectors());
        utilityBean.getOpenCursors(conn);
    }


    /** Grab information about and Open Cursors in the database
     **/
    private void getOpenCursors(Connection conn) throws SQLException {
        if (!getVerbose())
            return;
        // Now monitor the open cursors...
        System.out.println("Open Cursors for Connection " + conn + " are : ");
        Statement stmt = conn.createStatement();
        // Now load all the open cursor info into the resultset
        ResultSet rset = stmt.executeQuery("select SQL_TEXT from V$OPEN_CURSOR");
        // walk the resultset and print all the goodies out.
        while (rset.next()) {
            System.out.println("Cursor's sql text is " +
                               rset.getString(1));
        }
        // Close up shop and go home.
        rset.close();
        rset = null;
        stmt.close();
        stmt = null;
    }

}
