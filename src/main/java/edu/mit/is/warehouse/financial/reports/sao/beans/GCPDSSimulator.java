/*
 * Sets up a DBCP BasicDataSource pool when constructed, borrows one connection to run a test
 * query, and writes the outcome to standard error; getConnection then hands out connections from
 * that pool. The instance owns the pool and a PrintWriter over System.err, and finalize closes
 * both once, guarded by a flag. Separate helpers bind a DataSource into the default JNDI context
 * and print a context's bindings and environment. Failures are printed and never thrown, except
 * from getConnection.
 */
package edu.mit.is.warehouse.financial.reports.sao.beans;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public final class GCPDSSimulator {

    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final String LINE_SEPARATOR =
        System.getProperty("line.separator", "\r\n\r\n");
    /**
     * Configuration name under which the JSTL sql tags look for their default data source.
     */
    private static final String DSN = "javax.servlet.jsp.jstl.sql.dataSource";

    //~ Instance fields ------------------------------------------------------------------------------------------------

    private BasicDataSource ds = new BasicDataSource();

    /**
     * Autoflush is on, so each println reaches System.err at once; the writer is set to null by
     * stopLogging.
     */
    private PrintWriter sw = new PrintWriter(new OutputStreamWriter(System.err), true);

    /**
     * Set at the end of finalize so a second call only logs and skips the teardown.
     */
    private boolean isFinalized;
    //~ Constructors ---------------------------------------------------------------------------------------------------

    public GCPDSSimulator() {
        // Construction opens, tests and returns one connection; any failure is only printed, so a
        // constructed instance may hold a pool that cannot connect.
        init();
    }
 //~ Methods --------------------------------------------------------------------------------------------------------

    private void init() {
        log("Initializing()");
        setupConnectionPool();
    } // end init

    private void log(String message) {
        String data = "[GCPDSS]:: " + this.getClass().getName() + " " + message;
        System.err.print(data);
    } // end log

    /**
     * Uses a different prefix from the one-argument form and prints the stack trace right after
     * the message.
     */
    private void log(String message, Throwable t) {
        String data = this.getClass().getName() + ": " + message;
        System.err.print(data);
        t.printStackTrace(System.err);
    } // end log

    /**
     * Prints the JNDI context's environment between banner lines; a failure to read it is printed
     * and not propagated.
     */
    private void showContextEnv(String nm, Context c) {
        log("");
        log("");
        log("###########################################################");
        log("ENVIRONMENT for CONTEXT: '" + nm + "' (" + c + "): ");
        try {
            log(c.getEnvironment().toString());
        } catch (Exception nme) {
            nme.printStackTrace();
        } // end cath block
        log("###########################################################");
        log("");
        log("");
    } // end showContextEnv

    /**
     * Runs sql on conn and logs either every row of the result or the update count; all exceptions
     * are printed and swallowed, and conn stays open for the caller.
     */
    private void testConnection(Connection conn, String sql) {
        log("In testConnection(" + conn + ", '" + sql + "')");

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);

            // True means the first result is a ResultSet; false means it is an update count,
            // handled in the else branch.
            boolean isRS = ps.execute();

            if (isRS) {
                rs = ps.getResultSet();

                ResultSetMetaData rsmd = rs.getMetaData();

                int cntr = 0;
                int colCount = rsmd.getColumnCount();

                Thread thdc = Thread.currentThread();

                log(thdc + " ==> RESULTS:");

                while (rs.next()) {
                    StringBuffer sb = new StringBuffer(101);
                    sb.append(thdc + " ==> Row #");
                    sb.append(cntr++);
                    sb.append(": ");
                    log("cols = " + colCount);
                    // Columns are joined by spaces. The loop stops before the last column so that
                    // column gets LINE_SEPARATOR instead: with 3 columns, columns 1 and 2 each
                    // take a trailing space and column 3 takes the separator. The guard keeps a
                    // zero-column result from reading column 0.
                    if (colCount > 0) {
                        for (int col = 0; col < colCount - 1; col++) {
                            sb.append(rs.getString(col + 1));
                            sb.append(" ");
                        }
                        sb.append(rs.getString(colCount) + LINE_SEPARATOR);
                    }
                    log(sb.toString());
                }
            } else {
                log(Thread.currentThread() + " execute => update count = " +
                    ps.getUpdateCount());
            }

log("");
            log("");

        } catch (Exception z) {
            z.printStackTrace();
        } finally {
            // Close errors are ignored so that cleanup of one object cannot stop cleanup of the
            // other.
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception x) {
                }
                ps = null;
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception x) {
                }
                rs = null;
            }
        }
    } // end testConnection

    private void setupConnectionPool() {
        String cName = this.getClass().getName();

        // Every connection the pool hands out starts read-only with autocommit off.
        ds.setDefaultAutoCommit(false);
        ds.setDefaultReadOnly(true);
        ds.setDriverClassName("oracle.jdbc.driver.OracleDriver");
        // Connections that callers borrow and never return are reclaimed by the pool and logged
        // when that happens.
        ds.setLogAbandoned(true);
        ds.setRemoveAbandoned(true);
        ds.setUrl("jdbc:oracle:oci:@warehouse");
        ds.setUsername("wwwuser");
        ds.setPassword("<password>");
        // The pool uses this query to check connections.
        ds.setValidationQuery("select 1 from dual");
        // Up to 30 connections may be out at once and at most 1 idle connection is kept. A max
        // wait of -1 makes a borrower block with no timeout when all 30 are in use.
        ds.setMaxActive(30);
        ds.setMaxIdle(1);
        ds.setMaxWait(-1);

        Connection con = null;

        try {
            // This first borrow is what makes the pool open its physical connections.
            con = ds.getConnection();

            sw.println(cName +
                ": DBCP UTILS REPLACING STRUTS UTILS: Got conn = " + con +
                " from DBCP BasicDataSource:" + ds + " Testing connection!");

            // checkError flushes the writer and reports whether it has hit an output error.
            log("sw.checkError() returns " + sw.checkError());

            testConnection(con, "select sysdate from dual");

            sw.println(cName +
                ": DBCP UTILS REPLACING STRUTS UTILS: RETURNED result successfully!!");


        } catch (SQLException ex) {
            sw.println(cName +
                ": Got SQL exception using DBCP Basic Connection pool: " + ds +
                " " + ex.getLocalizedMessage());
            ex.printStackTrace();
        } catch (Throwable t) {
            sw.println(cName +
                ": Got Throwable exception using DBCP Basic Connection pool: " +
                ds + " " + t.getLocalizedMessage());
            t.printStackTrace();
        } finally {
            try {
                // Closing a pooled connection returns it to the pool; con is set to null even when
                // close fails.
                if (con != null)
                    con.close();
            } catch (Exception z) {
                log("Cannot close connection", z);
            } finally {
                con = null;
            }
        }
    } // end setupConnectionPool

    /**
     * Binds sds under dsn in the default InitialContext and returns false on any exception, for
     * example when the name is already bound.
     */
    private boolean bindDataSource(DataSource sds, String dsn) {
        Context nc = null;
        try {
            nc = new InitialContext();
            log("Binding ds to " + dsn);
            nc.bind(dsn, sds);
        } catch (Exception e) {
            log("Error binding data source to name '" + DSN + "'" +
                e.getLocalizedMessage(), e);
            e.printStackTrace();
            return false;
        }
        log("SUCCESSFULLY BOUND data source to name '" + DSN + "'");
        return true;
    }

    /**
     * ds is set to null even if close throws, so the pool is never closed twice.
     */
    private void removeDataSource() {
        try {
            ds.close();
        } catch (Exception e) {
            log("Exception closing struts ds", e);
            e.printStackTrace();
        } finally {
            ds = null;
        }
    }

    private void stopLogging() {
        try {
            sw.close();
        } catch (Exception e) {
            log("Exception closing STRUTS sw ", e);
            e.printStackTrace();
        } finally {
            sw = null;
        }
    }

    /**
     * Each call borrows from the pool and the caller must close the connection to return it; the
     * call blocks while all 30 connections are out.
     */
    public final Connection getConnection() throws SQLException {
        return ds.getConnection();
    }


    public void finalize() {
        if (isFinalized) {
            log("Class " + this.getClass().getName() +
                " has ALREADY BEEN finalized!");
            return;
        } else {
            log("Class " + this.getClass().getName() + " is BEING finalized!");
        }
        // The pool is closed before the writer. log writes straight to System.err, so messages
        // still print after sw is gone.
        removeDataSource();
        stopLogging();
        isFinalized = true;

    } // end finalize

    /**
     * Prints the bindings under prefix, numbered from 1, and then the context environment; naming
     * errors are printed, not thrown.
     */
    private void listContext(String nm, Context c, String prefix) {
        log("");
        log("");
        log("###########################################################");
        log("Names for CONTEXT " + nm + "(" + c + "), name = " + prefix +
            "): ");
        NamingEnumeration ne = null;
        try {
            ne = c.list(prefix);

            int cntr = 0;
            while (ne.hasMore()) {
                Object binding = ne.next();
                // The arithmetic runs before the string concatenation, so the numbers printed are
                // 1, 2, 3 and so on while cntr goes 0, 1, 2.
                log((cntr++) + 1 + ". " + binding);
            } // end while
        } catch (Exception nme) {
            log("Possible naming exception: " + nme.getLocalizedMessage());
            nme.printStackTrace();
        }

        showContextEnv(nm, c);

        log("###########################################################");
        log("");
        log("");
    } // end listContext

} // end class
