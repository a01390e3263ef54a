package edu.mit.is.warehouse.financial.reports.sao.beans;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;

import javax.sql.DataSource;

public class UserBean implements Serializable {

	private String user;

	private DataSource ds;

	private Connection connection;

	public UserBean() {
		// noarg constructor for container

	}

	public UserBean(String aUser) {
		this.setUser(aUser);
	}

	public void setDs(DataSource data_source) {
		ds = data_source;
	}

	public void setConnection(Connection aConn) {
		connection = aConn;
	}

	public Connection getConnection() {
		return this.connection;
	}

	/**
	 * Sets the user and stores it as the authenticated user in the database session.
	 */
	public void setUser(String aUser) {
		this.user = aUser;

		if(connection != null) {

			CallableStatement cs = null;
			try {
				cs =
						connection.prepareCall(
								"{ call WAREUSER.CLIENT_CREDENTIAL_CACHE.set_authenticated_user(?) }");

				cs.setObject(1, aUser);

				long rslt = cs.executeUpdate();

				Object o = null;
				if (rslt > 0) {
					edu.mit.is.warehouse.financial.reports.sao.beans.
					Utilities.tempLog(rslt + "");
				} else {
					edu.mit.is.warehouse.financial.reports.sao.beans.
					Utilities.tempLog("rslt <= 0 " + rslt);
				}

			} catch (Exception z) {
				z.printStackTrace();
			} finally {
				if (cs != null) {
					try { cs.close(); } catch (Exception z) {}
					cs = null;
				}
				try { connection.close(); } catch (Exception z) {}
			}

		}

	}

	/**
	 * @return Returns the user.
	 */
	public String getUser() {
		if (connection != null) {

			CallableStatement cs = null;
			try {
				cs =
						connection.prepareCall(
								"{?= call WAREUSER.CLIENT_CREDENTIAL_CACHE.get_authenticated_user() }");

				cs.registerOutParameter(1, java.sql.Types.CHAR);

				long rslt = cs.executeUpdate();

				Object o = null;
				if (rslt > 0) {
					o = cs.getObject(1);
					System.out.println("Getting user in DB of " + o + "");
					this.user = (String)o;
				}

			} catch (Exception z) {
				z.printStackTrace();
			} finally {
				if (cs != null) {
					try { cs.close(); } catch (Exception z) {}
					cs = null;
				}
				try { connection.close(); } catch (Exception z) {}
				return user;
			}
		}

		return user;
	}

	public static void main(String[] args) {

		String setUser = "WWWUSER";
		String setUser1 = "JDOE";


		if (args.length > 0) {
			setUser = args[0];
		}
		if (args.length > 1) {
			setUser1 = args[1];
		}

		Utilities.setGlobalConnectionBean(new ConnectionBean());

		UserBean tub = new UserBean();


		System.err.println("Getting (default) current user = " + tub.getUser());


		System.err.println("Setting current user to " + setUser);

		tub.setUser(setUser);


		System.err.println("Getting current user = " + tub.getUser());


		System.err.println("Setting current user to " + setUser1);

		tub.setUser(setUser1);


		System.err.println("Getting current user = " + tub.getUser());


	}

}
