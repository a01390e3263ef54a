/*
 * Command-line checks of stored-function calls over a read-only connection from Utilities. main
 * calls a function that returns a character value and prints it. The two helpers call a function
 * that returns a cursor and print every column of every row. trySQLData first adds a
 * SQL-type-to-class entry to the connection's type map. Each routine closes its statement; main
 * and trySQLData also close the connection, while tryCursor leaves it to the caller.
 */
package edu.mit.is.warehouse.financial.reports.sao.beans;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Hashtable;
import java.util.Map;

class TestCs {

    public static void main(String[] args) throws java.lang.Exception {

        Connection conn =
            Utilities.getReadOnlyConnection(new ConnectionBean());

        CallableStatement cs =
            conn.prepareCall("{?= call WAREUSER.CLIENT_CREDENTIAL_CACHE.get_authenticated_user() }");

        // Parameter 1 is the function's return value, registered as CHAR.
        cs.registerOutParameter(1, java.sql.Types.CHAR);

        // The out value is read and printed only when executeUpdate reports a positive count.
        long rslt = cs.executeUpdate();

        Object o = null;
        if (rslt > 0) {
            o = cs.getObject(1);
            System.out.println(o);
        }

        cs.close();

        conn.close();


    }

    private static void tryCursor(Connection conn) throws Exception {

        CallableStatement cs =
            conn.prepareCall("{?= call WAREUSER.testpkg.getemps() }");

        // Registering the driver's cursor type makes getObject return a ResultSet.
        cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);

        long rslt = cs.executeUpdate();

        Object o = null;
        if (rslt > 0) {
            o = cs.getObject(1);
            System.out.println(o);
        }

        if (o != null) {

            System.out.println("Return class = " + o.getClass().getName());

            // getObject returns Object, so the cast is what allows row iteration.
            java.sql.ResultSet rs = (java.sql.ResultSet)o;

            System.out.println("Return rs => " + rs);

            ResultSetMetaData rsmd = rs.getMetaData();

            int colCount = rsmd.getColumnCount();

            while (rs.next()) {

                // The printed index is 0-based while JDBC columns are 1-based, so "Column 0" shows
                // column 1.
                for (int i = 0; i < colCount; i++) {

                    System.out.println("Column " + i + " => " +
                                       rs.getObject(i + 1));
                }
            }
            rs.close();

        } else {
            System.out.println("Return class null => " + o);
        }
        cs.close();


    }


    private static void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Registers a SQL type mapping on the connection and prints the rows of the returned cursor.
     */
    private static void trySQLData(Connection conn) throws Exception {

        Map map = conn.getTypeMap();

        log("Conn.typeMap WAS " + map);

        // Some drivers return null for the type map, so an empty Hashtable is used instead.
        if (map == null) {
            log("Initial map was null");
            map = new Hashtable();
        }

        // Class.forName throws if the class cannot be loaded, and the exception leaves this method
        // before any call is made.
        map.put("COST_COLLECTOR_TYPE",
                Class.forName("edu.mit.is.warehouse.financial.reports.sao.beans.CostCollectorData"));

        conn.setTypeMap(map);

        // The map is read back so the log shows what the connection actually holds after
        // setTypeMap.
        map = conn.getTypeMap();

        log("Conn.typeMap IS " + map);

        CallableStatement cs =
            conn.prepareCall("{?= call WAREUSER.testpkg.getemps() }");

        cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);

        long rslt = cs.executeUpdate();

        Object o = null;
        if (rslt > 0) {
            o = cs.getObject(1);
            System.out.println(o);
        }

        if (o != null) {

            System.out.println("Return class = " + o.getClass().getName());

            java.sql.ResultSet rs = (java.sql.ResultSet)o;

            System.out.println("Return rs => " + rs);

            ResultSetMetaData rsmd = rs.getMetaData();

            int colCount = rsmd.getColumnCount();

            while (rs.next()) {

                for (int i = 0; i < colCount; i++) {

                    System.out.println("Column " + i + " => " +
                                       rs.getObject(i + 1));
                }
            }

        } else {
            System.out.println("Return class null => " + o);
        }

        cs.close();

        // Closes the connection passed in, so the caller cannot use it afterwards.
        conn.close();
    }

}
