/*
 * Runs a callable SQL statement and collects its results into a map of arrays. It also holds a
 * process-wide ConnectionBean, copies a resource bundle into Properties, waits for a read-only
 * connection and writes timestamped lines to standard error. getCallResults registers output
 * parameters, binds inputs by position and executes the call. It then stores the output values and
 * either an update count or the result rows under fixed keys. Both getCallResults and
 * getReadOnlyConnection log through tempLog, which reuses one shared Date.
 */
package edu.mit.is.warehouse.financial.reports.sao.beans;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Vector;

public class Utilities {

	/**
	 * One Date reused by every tempLog call; because it is mutated on each call, tempLog is
	 * synchronized.
	 */
	private static final Date date = new Date();

	/**
	 * Static holder for a shared ConnectionBean; it is null until setGlobalConnectionBean is
	 * called, and neither the getter nor the setter synchronizes.
	 */
	private static ConnectionBean globalConnectionBean = null;

	public static ConnectionBean getGlobalConnectionBean() {
		return globalConnectionBean;
	}

	public static void setGlobalConnectionBean(ConnectionBean bean) {
		globalConnectionBean = bean;
	}

	/**
	 * Copies every key with its string value; getString throws if a key's value is not a String.
	 */
	public static Properties getPropertiesFromPRB(PropertyResourceBundle prb) {
		Properties properties = new Properties();
		for(Enumeration keys = prb.getKeys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			properties.setProperty(key, prb.getString(key));
		}
		return properties;
	}

	/**
	 * Returns null when c is null or qry is null or empty. Otherwise the map may hold "OutArgs"
	 * (an Object[] in the order of outArgIndexes) and then either "Updates" (a 1x1 Object[][] with
	 * the update count) or "Results" (one Object[] per row, nColumns wide). If any step throws,
	 * "Exception" holds a single-element Object[], and entries put before the failure stay in the
	 * map.
	 */
	public static Map getCallResults(Connection c, String qry, Object[] inArgs, int[] outArgIndexes, int[] outArgTypes) {
		Map result = null;
		boolean gotException = false;
		Exception resultException = null;
		if(c != null && qry != null && qry.length() > 0) {
			CallableStatement cs = null;
			ResultSet rs = null;
			ResultSetMetaData rsmd = null;
			Vector rows = null;
			Vector cols = null;
			try {
				cs = c.prepareCall(qry);

				// register output parameters
				int i, j;
				if(outArgIndexes != null && outArgTypes != null) {
					i = outArgIndexes.length;
					j = outArgTypes.length;
					// When the two arrays differ in length, no output parameter is registered, and
					// no "OutArgs" entry is produced later.
					if(i == j) {
						for(i = 0; i < j; i++) {
							cs.registerOutParameter(outArgIndexes[i], outArgTypes[i]);
						}
					}
				}

				// bind in parameters
				if(inArgs != null && (j = inArgs.length) > 0) {
					for(i = 0; i < j; i++) {
						// JDBC parameters are 1-based, so inArgs[0] goes to parameter 1.
						cs.setObject(i + 1, inArgs[i]);
					}
				}

				boolean isResultSet = cs.execute();
				int nCols;
				result = new HashMap();
				// the values of the registered output parameters, in the order of outArgIndexes
				if(outArgIndexes != null && outArgTypes != null && outArgIndexes.length == outArgTypes.length) {
					Object[] outArgs = new Object[outArgIndexes.length];
					for(i = 0; i < outArgs.length; i++) {
						// For example, outArgIndexes {2,3} yields outArgs[0] from parameter 2 and
						// outArgs[1] from parameter 3.
						outArgs[i] = cs.getObject(outArgIndexes[i]);
					}
					result.put("OutArgs", outArgs);
				}
				// execute returned false, so the first result is an update count rather than rows;
				// the finally block still closes the statement after this return.
				if(!isResultSet) {
					Object[][] row = new Object[1][];
					row[0] = new Object[] { new Integer(cs.getUpdateCount()) };
					tempLog("row[0] = " + row[0] + ", row[0][0] = " + row[0][0]);
					result.put("Updates", row);
					tempLog(result.toString());
					return result;
				}
				rs = cs.getResultSet();
				rsmd = rs.getMetaData();
				nCols = rsmd.getColumnCount();   
				rows = new Vector();
				cols = new Vector();
				while(rs.next()) {
					for(i = 0; i < nCols; i++) {
						cols.add(rs.getObject(i + 1));
					}
					// toArray copies the row before cols is cleared and reused for the next row.
					rows.add(cols.toArray(new Object[0]));
					cols.clear();
				}
				Object[][] records = (Object[][]) rows.toArray(new Object[0][]);
				if(records.length > 0) {
					tempLog("row[0] = " + records[0] + ", records[0][0] = " + records[0][0]);
				}
				result.put("Results", records);
				tempLog(result.toString());
			} catch(Exception ex) {
				gotException = true;
				resultException = ex;
			} finally {
				if(rs != null) {
					try {
						rs.close();
						rs = null;
					} catch(Exception ex) {
						rs = null;
					}
				}
				if(cs != null) {
					try {
						cs.close();
						cs = null;
					} catch(Exception ex) {
						cs = null;
					}
				}
				if(rows != null) {
					rows.clear();
					rows = null;
				}
				if(cols != null) {
					cols.clear();
					cols = null;
				}
				if(gotException) {
					// the exception may occur before the result map was created
					if(result == null) {
						result = new HashMap();
					}
					// The exception is wrapped in an array, so every value in the map is an array.
					result.put("Exception", new Object[] { resultException });
				}
			}
		}
		return result;
	}

	private static Hashtable validate(Connection c, String qry, Object[] inArgs,
			int[] outArgIndex, int[] outArgTypes) {
		return null;
    }

	/**
	 * Polls the bean every 15 ms until it returns a non-null connection, with no time limit, and
	 * logs how long it waited; a null bean throws NullPointerException.
	 */
	public final static Connection getReadOnlyConnection(ConnectionBean bean) {
		long start = System.currentTimeMillis();
		Connection c = bean.getReadOnlyConnection();
		while(c == null) {
			try {
				Thread.currentThread().sleep(15L);
			} catch(Exception ex) {
				; // ignore benignly
			}
			c = bean.getReadOnlyConnection();
		}
		tempLog("Connection " + c + " obtained in " + (System.currentTimeMillis() - start) + " ms.");
		return c;
	}

	/**
	 * Prefixes each message with the current time and thread; synchronized so that concurrent
	 * callers do not interleave their updates to the shared date.
	 */
	static synchronized void tempLog(String msg) {
		date.setTime(System.currentTimeMillis());
		String m = date + ": " + "Thread = " + Thread.currentThread() + " => " + msg;
		System.err.println(m);
		System.err.flush();
	}

	/**
	 * Calls getCallResults on a function whose return value is parameter 1; the returned map is
	 * discarded, so only tempLog output shows the outcome.
	 */
	public static void main(String[] args) {
		ConnectionBean bean = new ConnectionBean();
		Connection c = getReadOnlyConnection(bean);
		String qry = "{? = call SCOTT.TEST_PKG.badFunction(?,?,?,?)}";
		Object[] inArgs = new Object[] {
			new Character('A'), "arg2", "20-MAY-03", new Integer(Integer.MAX_VALUE),
			new Double(Double.MAX_VALUE)
		};
		int[] outArgIndexes = new int[] { 2, 3, 4, 5 };
		int[] outArgTypes = new int[] {
			Types.VARCHAR, Types.DATE, Types.INTEGER, Types.NUMERIC
		 };
		getCallResults(c, qry, inArgs, outArgIndexes, outArgTypes);
	}
}
