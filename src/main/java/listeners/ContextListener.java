package listeners;

import edu.mit.is.warehouse.financial.reports.sao.beans.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.struts.util.ServletContextWriter;

/**
 * Listener that, at startup, configures a DBCP BasicDataSource, test-connects it, publishes it as
 * context attribute "pool" and binds it in JNDI; at shutdown it closes the pool and the log
 * writer.
 */
public final class ContextListener implements ServletContextAttributeListener, ServletContextListener {

	private ServletContext context = null;
	private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n\r\n");
	private static final String DSN = "javax.servlet.jsp.jstl.sql.dataSource";
	private BasicDataSource ds = new BasicDataSource();
	private ServletContextWriter sw = null;
	/**
	 * finalize() is called from contextDestroyed and may be called again by the JVM; this flag
	 * keeps the cleanup to a single run.
	 */
	private boolean isFinalized;
	
	public ContextListener() {}
	
	public void contextInitialized(ServletContextEvent sce) {
		
		// Assigned before the first log call so messages go to the servlet log rather than
		// System.err.
		context = sce.getServletContext();
	
		log("CONTEXT Initializing()");
		// Diagnostic only: the local ds declared in configureDataSource hides the field, so
		// nothing here changes the pool. All failures are logged, not thrown.
		configureDataSource();
		// setupConnectionPool catches its own failures, so "pool" is published even when the test
		// connection failed.
		setupConnectionPool();
		context.setAttribute("pool", ds);
		log("CONTEXT Initialized()");
	}

	public void contextDestroyed(ServletContextEvent sce) {
		log("CONTEXT: contextDestroyed()");
		// finalize sets the ds field to null, but the context attribute still holds the closed
		// pool until the next line removes it.
		finalize();
		context.removeAttribute("pool");
		// From here on, log falls back to System.err.
		context = null;
	}
	
	// ServletContextAttributeListener method
    public void attributeAdded(ServletContextAttributeEvent e) {
        log("CONTEXT: attributeAdded('" + e.getName() + "', '" + e.getValue() + "')");
    }

    // ServletContextAttributeListener method
    public void attributeRemoved(ServletContextAttributeEvent e) {
        log("CONTEXT: attributeRemoved('" + e.getName() + "', '" + e.getValue() + "')");
    }

    // ServletContextAttributeListener method
    public void attributeReplaced(ServletContextAttributeEvent e) {
        log("CONTEXT: attributeReplaced('" + e.getName() + "', '" + e.getValue() + "')");
    }
    
	private void log(String msg) {
		msg = "[CONTEXTLISTENER]:: " + getClass().getName() + " " + msg;
		
		if(context != null) {
			context.log(msg);
		} else {
			System.err.print(msg);
		}
	}
	
	private void log(String msg, Throwable t) {
		msg = getClass().getName() + " [ContextListener] :: " + msg;
		
		if(context != null) {
			context.log(msg, t);
		} else {
			System.err.print(msg);
			t.printStackTrace(System.err);
		}
	}
	
	private void configureDataSource() {
		Connection conn = null;
		Context ctx = null;
		// Hides the ds field; the container data source found below is only tested, then its
		// connection is closed.
		DataSource ds = null;

		try {
			
			// testConnection2 swallows its own exceptions, so a missing jdbc/myoracle entry does
			// not prevent the bookstoreCPDS lookup.
			testConnection2("select user, sysdate from dual");
			ctx = new InitialContext();
			log("ctx = " + ctx);
			listContext("Empty" , ctx, "java:comp/env");
			
			ds = (DataSource) ctx.lookup("java:comp/env/jdbc/bookstoreCPDS");
			log("CPDS = " + ds);
			listContext("Empty, after DS lookup" , ctx, "java:comp/env/jdbc/bookstoreCPDS");
			conn = ds.getConnection();
			testConnection(conn, "select user, sysdate from dual");
			
		} catch (Exception e) {
			log(e.getLocalizedMessage(), e);
		} finally {
			log("conn = " + conn);
			if(conn != null) {
				try { conn.close(); conn = null;} catch(Exception e) {log(e.getLocalizedMessage(), e);}
			}
		}	
	}
	
	private void showContextEnv(String ctxName, Context ctx) {		
		log("");
		log("");
		log("###########################################################");
		log("ENVIRONMENT for CONTEXT: '" + ctxName + "' (" + ctx + "): ");
		@SuppressWarnings("rawtypes")
		Hashtable env = null;
		try {
			env = ctx.getEnvironment();
			log(env.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		log("###########################################################");
		log("");
		log("");
	}
	
	private void testConnection2(String sql) {
		Context env;
		DataSource ds;
		Connection conn = null;
		try {
			Context ctx = new InitialContext();
			log("ctx = " + ctx);
			listContext("Empty", ctx, "java:comp/env");
			env = (Context) ctx.lookup("java:/comp/env");
			listContext("ctx2 after java:/comp/env lookup on empty ctx", env, "java:comp/env");
			listContext("ctx2 after java:/comp/env lookup on empty ctx", env, "java:comp/env/jdbc/myoracle");
			ds = (DataSource) env.lookup("jdbc/myoracle");
			log ("myoracle CONTEXT: ds = " + ds);
			conn = ds.getConnection();
			testConnection(conn, sql);
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs sql and logs each row as space-separated column values; with two columns a row prints
	 * as "Row #0: <col1> <col2>" followed by LINE_SEPARATOR. The caller owns conn and must close
	 * it. Query errors are only printed, never passed back to the caller.
	 */
	private void testConnection(Connection conn, String sql) {
		log("In testConnection(" + conn + ", '" + sql + "')");
		
		PreparedStatement st = null;
		ResultSet r = null;

		Thread t = Thread.currentThread();
		boolean byResults = true;
		
		try {
			st = conn.prepareStatement(sql);
			byResults = st.execute();
			
			if(byResults == true) {
				r = st.getResultSet();
				ResultSetMetaData rsMeta = r.getMetaData();
				int rowCnt = 0;
				int cols = rsMeta.getColumnCount();
				log(t + " ==> RESULTS:");
				for(int i = 0; r.next(); i++) {
					StringBuffer s = new StringBuffer(101);
					s.append(t + " ==> Row #");
					s.append(rowCnt++);
					s.append(": ");
					log("cols = " + cols);
					if(cols > 0) {
						for(int j=0; j < cols - 1; j++) {
							s.append(r.getString(j + 1));
							s.append(" ");
						}
						s.append(r.getString(cols) + LINE_SEPARATOR);
					}
					log(s.toString());
				}
			} else {
				log(t + " execute => update count = " + st.getUpdateCount());
			}
			log("");
			log("");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Under JDBC, closing the statement also closes its result set, so the later r.close()
			// runs on an already closed object inside its own catch.
			if(st != null) {
				try { st.close(); st = null;} catch(Exception e) {}
			}
			if(r != null) {
				try { r.close(); r= null;} catch(Exception e) {}
			}
		}
	}
	

	
	/**
	 * Looks for a resource bundle named after this class on the classpath. A missing bundle
	 * (MissingResourceException) or a bundle that is not property-based (ClassCastException) is
	 * caught, and the built-in defaults below are used instead.
	 */
	private void setupConnectionPool() {
		//set up sw using our ServletContext
		sw = new ServletContextWriter(context);
		
		String classname = getClass().getName();
		Connection conn = null;

		try {
			PropertyResourceBundle bundle = (PropertyResourceBundle) ResourceBundle.getBundle(classname);
			Properties prop = Utilities.getPropertiesFromPRB(bundle);
			
			if(prop != null) {
				setupConnectionPool(prop);
				// Return so that the defaults below are not applied on top of the bundle settings.
				return;
			}
		} catch (Exception e){
			// no usable bundle: fall back to the built-in defaults below
			log("No usable settings, using the built-in defaults: " + e.getLocalizedMessage(), e);
		}

		//from: For more configuration options: http://commons.apache.org/dbcp/configuration.html.
		
		//getAutoCommit gets the default auto-commit
		ds.setDefaultAutoCommit(false);
		//setDefaultReadOnly sets the default "read only" setting of borrowed connections.
		ds.setDefaultReadOnly(true);
		//setDriverClassName sets the JDBC driver class to be used for connecting to the database.
		ds.setDriverClassName("oracle.jdbc.driver.OracleDriver");
		//setLogAbandoned(boolean) and setRemoveAbandoned(boolean) configure the dataSource to remove and log stack traces for application code which abandoned a Connection without closing it. 0=never.
		ds.setLogAbandoned(true); // log abandoned connections
		ds.setRemoveAbandoned(true); // clean up abandoned connections
		//setUsername and setPassword specify the user credentials to use for authenticating new connections. If they do not match the credentials used by existing connections in the pool, a new connection is returned.
		ds.setUrl("jdbc:oracle:oci:@db.example");
		ds.setUsername("wwwuser");
		// readSecret returns null when the file is missing, unreadable or empty, and the pool is
		// then given a null password.
		byte[] secret = readSecret(".pwf");
		ds.setPassword(secret == null ? null : new String(secret));
		//setValidationQuery sets a simple query that is used to validate connections from this pool before returning them to the caller. If specified, this query MUST be an SQL SELECT statement that returns at least one row. If not specified, connections will be validation by calling the Connection.isValid() method.
		ds.setValidationQuery("select 1 from dual");
		//setMaxActive sets the maximum number of active connections that can be allocated from this pool at the same time, orInteger.MAX_VALUE for no limit.
		ds.setMaxActive(30);
		//setMaxIdle sets the maximum number of connections that can remain idle in the pool, without exta ones being released, or -1 for no limit.
		ds.setMaxIdle(1);
		//setMaxWait sets the maximum number of milliseconds that the pool will wait (when there are no available connections) for a connection to be returned before throwing an exception, or -1 to wait indefinitely.
		ds.setMaxWait(-1);
			try {
				ds.setLogWriter(sw);
			} catch (Exception e) {
				//IGNORE THIS!
				log("IGNORED: Exception setting log writer for " + ds, e);
			}
			
		try  {
			conn = ds.getConnection();
			sw.println(classname + ": DBCP UTILS REPLACING STRUTS UTILS: Got conn = " + conn + " from DBCP BasicDataSource:" + ds + " Testing connection!");
			log("sw.checkError() returns " + sw.checkError());
			
			testConnection(conn, "select sysdate from dual");
			sw.println(classname + ": DBCP UTILS REPLACING STRUTS UTILS: RETURNED result successfully!!");
			// testConnection reports no failure, so binding happens whenever a connection was
			// obtained. The boolean result of bindDataSource is not checked here.
			bindDataSource(ds, DSN);
			
		} catch (SQLException e) {
			sw.println(classname + ": Got SQL exception using DBCP Basic Connection pool: " + ds + " " + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (Throwable t) {
			sw.println(classname + ": Got Throwable exception using DBCP Basic Connection pool: " + ds + " " + t.getLocalizedMessage());
			t.printStackTrace();
		} finally {
			if(conn != null) {
				try {
					conn.close();
					conn = null;
				} catch (Exception e) {
					log("Cannot close connection", e);
				}
			}
		}
	}
	
	/**
	 * Every key has a default. Boolean keys are true only for "true" in any case, so "yes" gives
	 * false. A non-numeric MAX_ACTIVE, MAX_IDLE or MAX_WAIT throws NumberFormatException; the
	 * caller catches it and then applies its built-in defaults to this same ds. The URL default
	 * here differs from the one the caller uses.
	 */
	private void setupConnectionPool(Properties prop) {
		sw = new ServletContextWriter(context);
		
		String classname = getClass().getName();
		Connection conn = null;
		PrintWriter pow = null;
		String logFileName = null;
		
		sw.println("Setting up connection pool using properties '" + prop + "'");
		
		//from: For more configuration options: http://commons.apache.org/dbcp/configuration.html.
		
		//getAutoCommit gets the default auto-commit
		ds.setDefaultAutoCommit(prop.getProperty("DEFAULT_AUTO_COMMIT", "false").equalsIgnoreCase("true"));
		//setDefaultReadOnly sets the default "read only" setting of borrowed connections.
		ds.setDefaultReadOnly(prop.getProperty("DEFAULT_READ_ONLY", "true").equalsIgnoreCase("true"));
		//setDriverClassName sets the JDBC driver class to be used for connecting to the database.
		ds.setDriverClassName(prop.getProperty("DRIVER_CLASS_NAME", "oracle.jdbc.driver.OracleDriver"));
		//setLogAbandoned(boolean) and setRemoveAbandoned(boolean) configure the dataSource to remove and log stack traces for application code which abandoned a Connection without closing it. 0=never.
		ds.setLogAbandoned(prop.getProperty("LOG_ABANDONED", "true").equalsIgnoreCase("true")); // log abandoned connections
		ds.setRemoveAbandoned(prop.getProperty("REMOVE_ABANDONED", "true").equalsIgnoreCase("true")); // clean up abandoned connections
		//setUrl sets JDBC URL and must be set before the first connection is returned from getConnection() or last after close() when the BasicDataSource will be reopened. The current implementation does not support multiple connection strings - multiple datasources need to be configured for this.
		ds.setUrl(prop.getProperty("URL", "jdbc:oracle:oci8:@warehouse"));
		//setUsername and setPassword specify the user credentials to use for authenticating new connections. If they do not match the credentials used by existing connections in the pool, a new connection is returned.
		ds.setUsername(prop.getProperty("USER_NAME", "wwwuser"));
		byte[] secret = readSecret(prop.getProperty("PWF", ".pwf"));
		ds.setPassword(secret == null ? null : new String(secret));
		//setValidationQuery sets a simple query that is used to validate connections from this pool before returning them to the caller. If specified, this query MUST be an SQL SELECT statement that returns at least one row. If not specified, connections will be validation by calling the Connection.isValid() method.
		ds.setValidationQuery(prop.getProperty("VALIDATION_QUERY", "select 1 from dual"));
		//setMaxActive sets the maximum number of active connections that can be allocated from this pool at the same time, orInteger.MAX_VALUE for no limit.
		ds.setMaxActive(Integer.parseInt(prop.getProperty("MAX_ACTIVE", "30")));
		//setMaxIdle sets the maximum number of connections that can remain idle in the pool, without exta ones being released, or -1 for no limit.
		ds.setMaxIdle(Integer.parseInt(prop.getProperty("MAX_IDLE", "1")));
		//setMaxWait sets the maximum number of milliseconds that the pool will wait (when there are no available connections) for a connection to be returned before throwing an exception, or -1 to wait indefinitely.
		ds.setMaxWait(Integer.parseInt(prop.getProperty("MAX_WAIT", "-1")));
		
		logFileName = "bcpds.log";
		
		try {
			logFileName = prop.getProperty("LOG_FILE", "bcpds.log");
			// getLogWriter returns null on failure, and new PrintWriter(null) throws
			// NullPointerException, which the catch below turns into "no pool log file".
			pow = new PrintWriter(getLogWriter(logFileName));
			ds.setLogWriter(pow);
		} catch (Exception e) {
			//IGNORE THIS!
			log("IGNORED: Exception setting log writer for " + ds, e);
		} finally {
			log("ds.setLogWriter(): logFileName was finally set to " + logFileName);
			log("ds.setLogWriter(): pow was finally set to " + pow);
		}
		
		try {
			conn = ds.getConnection();
			sw.println(classname + ": DBCP UTILS REPLACING STRUTS UTILS: Got conn = " + conn + " from DBCP BasicDataSource:" + ds + " Testing connection!");
			log("sw.checkError() returns " + sw.checkError());
			testConnection(conn, "select sysdate from dual");
			sw.println(classname + ": DBCP UTILS REPLACING STRUTS UTILS: RETURNED result successfully!!");
			// JNDI_NAME overrides the JSTL default name held in DSN.
			bindDataSource(ds, prop.getProperty("JNDI_NAME", DSN));
		} catch (SQLException e) {
			sw.println(classname + ": Got SQL exception using DBCP Basic Connection pool: " + ds + " " + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (Throwable t) {
			sw.println(classname + ": Got Throwable exception using DBCP Basic Connection pool: " + ds + " " + t.getLocalizedMessage());
			t.printStackTrace();
		} finally {
			if(conn != null) {
				try {
					conn.close();
					conn = null;
				} catch (Exception e) {
					log("Cannot close connection", e);
				}
			}
		}
	}
		
	/**
	 * Reads a password from a file under /WEB-INF/.
	 * If the file cannot be found or read, null is returned.
	 * @param fname the file name relative to /WEB-INF/
	 * @return the trimmed first line of the file as bytes, or null
	 */
	private byte[] readSecret(String fname) {

		String name = "/WEB-INF/" + fname;
		
		File f = null;
		BufferedReader in = null;
		FileReader st = null;

		byte[] b = null;
		String s;

		name = context.getRealPath(name);
		if(name == null) {
			log("context.getRealPath(implied) returned null string.");
			return null;
		}
		
		f = new File(name);

		// This first check only logs; the check after canonicalization decides whether reading
		// goes ahead.
		if (!f.exists()) {
			log("File '" + f + "' does not exist!");
		}

		try {
			f = new File(f.getCanonicalPath());

			if (!f.exists()) {
				log("File '" + f + "' does not exist!");
				return null;
			}

			st = new FileReader(f);
			in = new BufferedReader(st);
			s = in.readLine().trim();
			b = s.getBytes();
			log("getx(" + fname + ") got " + b.length + " bytes");
		} catch (Exception e) {
			log("Error reading file '" + f + "'");
			e.printStackTrace();
			b = null;
		} finally {
			if (st != null) {
				try {
					st.close();
					st = null;
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (Exception e) {
				}
			}
		}
		return b;
	}

	/**
	 * A relative logFileName resolves against the JVM working directory, not the web application.
	 * FileWriter truncates an existing file, so each startup begins a fresh log. Returns null for
	 * a null name or on any failure.
	 */
	private Writer getLogWriter(String logFileName) {
		if(logFileName == null) {
			log("getLogWriter() passed null string.");
			return null;
		}
		
		File f = new File(logFileName);

		if (!f.exists()) {
			log("getLogWriter(): File '" + f + "' does not exist!");
		}

		FileWriter st = null;

		try {
			f = new File(f.getCanonicalPath());
			st = new FileWriter(f);
			return new BufferedWriter(st);
		} catch (Exception e) {
			log("getLogWriter(): Error creating log file '" + f + "'");
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Any naming failure is logged and reported as false; nothing is thrown.
	 */
	private boolean bindDataSource(DataSource ds, String jndiName) {
		Context ctx;
		
		try {
			ctx = new InitialContext();
			log("Binding ds to " + jndiName);
			ctx.bind(jndiName, ds);
		} catch (Exception e) {
			log("Error binding data source to name '" + DSN + "'" + e.getLocalizedMessage(), e);
			e.printStackTrace();
			return false;
		}
		
		log("SUCCESSFULLY BOUND data source to name '" + DSN + "'");
		
		return true;
	}
	
	/**
	 * The field is set to null even if close fails; the isFinalized guard keeps this from running
	 * twice.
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
	 * Public override of Object.finalize, also called directly from contextDestroyed. When the JVM
	 * calls it later, context is already null, so its messages go to System.err.
	 */
	public void finalize() {
		if(isFinalized) {
			log("Class " + getClass().getName() + " has ALREADY BEEN finalized!");
			return;
		}
		
		log("Class " + getClass().getName() + " is BEING finalized!");
		removeDataSource();
		stopLogging();
		isFinalized = true;
	}
	
	/**
	 * Lists the bindings under name, then the context environment. Naming errors are logged and
	 * printed, never thrown, so callers continue.
	 */
	private void listContext(String ctxName, Context ctx, String name) {
		log("");
		log("");
		log("###########################################################");
		log("Names for CONTEXT " + ctxName + "(" + ctx + "), name = " + name + "): ");
		NamingEnumeration<?> n = null;

		try {
			n = ctx.list(name);
			for (int i = 0; n.hasMore(); i++) {
				Object nn = n.next();
				log((i + 1) + ". " + nn);
			}
		} catch (Exception e) {
			log("Possible naming exception: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		showContextEnv(ctxName, ctx);
		log("###########################################################");
		log("");
		log("");
	}
}
