package edu.mit.is.warehouse.financial.reports.sao.beans;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import javax.sql.DataSource;

/**
 * For setting and getting the value of authenticated user.
 * 
 * SAO sets the DB user through the client credential cache.
 * 
 */

public class UserBean implements Serializable
{

    /**
     * User
     */
    private String user;

    /**
     * DataSource
     */
    private DataSource ds;

    /**
     * Connection
     */
    private transient Connection connection;

    /**
     * default constructor
     */
    public UserBean()
    {
    }

    /**
     * constructor that takes the initial user
     * 
     * Note: it will set up to the DB Side
     * 
     * @param user
     *                the user
     */
    public UserBean(String user)
    {
        // No connection can be set yet, so this only stores the value.
        setUser(user);
    }

    /**
     * sets the data source
     * 
     * @param ds
     *                the datasource
     */
    public void setDs(DataSource ds)
    {
        this.ds = ds;
    }

    /**
     * sets the connection for getting and setting user
     * 
     * @param connection
     *                the connection
     */
    public void setConnection(Connection connection)
    {
        // The connection is transient: a deserialized bean has none until this is called again,
        // and without one setUser and getUser touch only the local field.
        this.connection = connection;
    }

    /**
     * gets this user bean's connection
     * 
     * @return connection the connection
     */
    public Connection getConnection()
    {
        return this.connection;
    }

    /**
     * sets the user
     * 
     * @param str
     *                the user
     */
    public void setUser(String str)
    {
        // The field takes the new value before the database call, so it keeps it even if the call
        // fails.
        user = str;
        CallableStatement csUserSet = null;
        try
        {
            if (connection != null)
            {
                csUserSet = connection
                        .prepareCall("{ call WAREUSER.CLIENT_CREDENTIAL_CACHE.set_authenticated_user(?) }");

                csUserSet.setObject(1, str);

                // The update count is only logged; call errors are printed, not thrown.
                long rslt = csUserSet.executeUpdate();

                if (rslt > 0L)
                {
                    Utilities.tempLog(rslt + "");
                }
                else
                {
                    Utilities.tempLog("rslt <= 0 " + rslt);
                }
            }
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
        finally
        {
            // close errors (including a null statement) are ignored
            try
            {
                csUserSet.close();
                csUserSet = null;
            }
            catch (Exception e)
            {
                csUserSet = null;
            }
        }
    }

    /**
     * closes the connection
     * 
     * @param conn
     *                the connection
     */
    public void closeConnection(Connection conn)
    {
        // Close the database connection
        try
        {
            // Closes only the argument; the bean's own connection field is left as is. A null
            // argument or close error is logged, not thrown.
            conn.close();
            conn = null;
        }
        catch (Exception e)
        {
            Utilities.tempLog("Exception closing connection " + conn + ": "
                    + e.getLocalizedMessage());
        }
        finally
        {
            conn = null;
        }
    }

    /**
     * returns the user
     * 
     * @return the user
     */
    public String getUser()
    {
        CallableStatement csUserGet = null;
        try
        {
            if (connection != null)
            {
                // Replaces the cached user with the database value only when the count is above
                // zero; otherwise the field is returned unchanged.
                csUserGet = connection
                        .prepareCall("{?= call WAREUSER.CLIENT_CREDENTIAL_CACHE.get_authenticated_user() }");
                csUserGet.registerOutParameter(1, Types.CHAR);
                long rslt = csUserGet.executeUpdate();
                Object userCurrentInDb = null;
                if (rslt > 0L)
                {
                    System.out.println("Getting user in DB of "
                            + (userCurrentInDb = csUserGet.getObject(1)) + "");
                    user = (String) userCurrentInDb;
                }
            }
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
        finally
        {
            try
            {
                csUserGet.close();
                csUserGet = null;
            }
            catch (Exception e)
            {
                csUserGet = null;
            }
            // returning here also discards any error thrown above
            return user;
        }
    }

    /**
     * <code>main</code> method used for testing
     * 
     * @param args
     */
    public static void main(String[] args)
    {
        String user = "WWWUSER", user2 = "JDOE";
        if (args.length > 0)
            user = args[0];

        if (args.length > 1)
            user2 = args[1];

        Utilities.setGlobalConnectionBean(new ConnectionBean());
        UserBean ub = new UserBean();
        System.err.println("Getting (default) current user = " + ub.getUser());
        System.err.println("Setting current user to " + user);
        ub.setUser(user); // sets from DB side.
        System.err.println("Getting current user = " + ub.getUser());
        System.err.println("Setting current user to " + user2);
        ub.setUser(user2); // sets from DB side.
        System.err.println("Getting current user = " + ub.getUser());
    }

}
// end class UserBean
