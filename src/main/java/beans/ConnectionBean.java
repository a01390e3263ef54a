package beans;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import oracle.jdbc.pool.OracleConnectionCacheImpl;


/**
 * Wraps an OracleConnectionCacheImpl configured from a bundle named after this class or from
 * Properties. User, creds, URL and limit are each written to the cache once, and later writes are
 * ignored.
 */
public class ConnectionBean implements Serializable
{
  private String user                  = null;
  private String creds                 = null;
  private String URL                   = null;
  private OracleConnectionCacheImpl connectionCache = null;

  private static final int MAX_CONNECTION_LIMIT = 30;
  private static final String MAX_CONNECTION_LIMIT_STR = String.valueOf(MAX_CONNECTION_LIMIT);
  // for use as a "default" in case I can't read my Properties in the constructor


  private String maxLimit = null;

  /**
   * If the cache cannot be created, the constructor returns at once and nothing else is
   * configured.
   */
  public ConnectionBean()
  {
    PropertyResourceBundle sriProp = null;
    
    try
    {
      connectionCache = new OracleConnectionCacheImpl();
    }
    catch(SQLException e)
    {
    	e.printStackTrace();
		System.err.println("..ignore, causing catastrophic failure later on?");
		return;
    }
    
    
    
    try
    {
      // getBundle throws when no bundle is found. The exception is caught, so sriProp stays null
      // and only the default limit of 30 is applied.
      sriProp = (PropertyResourceBundle)ResourceBundle.getBundle(getClass().getName());
    }
    catch(Exception e)
    {
    	e.printStackTrace();
      // OK
    }

    if(null != sriProp)
    {

      // getString throws MissingResourceException for a missing USER, creds or URL key, and that
      // exception leaves the constructor.
      setUser(sriProp.getString("USER"));
      setCreds(sriProp.getString("creds"));
      setURL(sriProp.getString("URL"));
      // MAX_CONNECTION_LIMIT is optional, which is why it is tested with containsKey first.
      // Without the key the limit is 30.
      String tempStr = sriProp.containsKey("MAX_CONNECTION_LIMIT") ? sriProp.getString("MAX_CONNECTION_LIMIT") : null;

      if(null == tempStr)
      {
      	tempStr = MAX_CONNECTION_LIMIT_STR;
      }
      setMaxLimit(tempStr);

    }
    else
    {// no ConnectionBean.properties ??
      setMaxLimit(MAX_CONNECTION_LIMIT_STR);
    }
  }


  public ConnectionBean(Properties sriPropIn)
  {

    try
    {
      connectionCache = new OracleConnectionCacheImpl();
    }
    catch(SQLException e)
    {
    	e.printStackTrace();
    	return;
    }

    if(null != sriPropIn)
    {

      setUser(sriPropIn.getProperty("USER"));
      setCreds(sriPropIn.getProperty("creds"));
      setURL(sriPropIn.getProperty("URL"));

      // A missing USER, creds or URL gives null here. The setters store null, so the field stays
      // open to a later call.
      setMaxLimit(sriPropIn.getProperty("MAX_CONNECTION_LIMIT",MAX_CONNECTION_LIMIT_STR));

    }
    else
    {// no Properties given
      setMaxLimit(MAX_CONNECTION_LIMIT_STR);
    }
  }

  public final String getUser()
  {
    return user;
  }

  /**
   * Write-once: only a call made while user is still null is stored and passed to the cache.
   * setCreds and setURL follow the same rule.
   */
  public final void setUser(String userIn)
  {
    if(null == this.user)
    {
      this.user = userIn;
      connectionCache.setUser(userIn);
    }
  }

  public final void setCreds(String credsIn)
  {
    if(null == this.creds)
    {
      this.creds = credsIn;
      connectionCache.setPassword(credsIn);
    }
  }


  public final String getURL()
  {
    return URL;
  }

  public final void setURL(String URLIn)
  {
    if(null == this.URL)
    {
      this.URL = URLIn;
      connectionCache.setURL(URLIn);
    }
  }



  /**
   * Returns the connection as the cache hands it out, with no change to auto-commit or read-only.
   */
  public Connection getDefaultConnection()
  {
    Connection conn = null;
    try
    {
      conn = connectionCache.getConnection();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    catch(Throwable t)
    {
    }
    return conn;
    // can have a null conn in here, it's up to client to check for null at the calling end
    // ( and perhaps throw an exception of its own? )
  }

  /**
   * Built on getConnection(), so auto-commit is first turned off and then set to the requested
   * value.
   */
  public Connection getConnection(boolean ro, boolean auto)
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      conn.setReadOnly(ro);
      conn.setAutoCommit(auto);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // a connection in another mode than asked for is not handed out
      try { if(conn.isReadOnly() != ro || conn.getAutoCommit() != auto) { conn.close(); conn = null; } }
      catch(Exception x) { conn = null; }
    }
    catch(Throwable t)
    {
    }
    return conn;
    // can have a null conn in here, it's up to client to check for null at the calling end
    // ( and perhaps throw an exception of its own? )
  }


  /**
   * Connections handed out start with auto-commit off. If that setting fails and the connection is
   * still in auto-commit, it is closed and null is returned. A null from the cache also ends in
   * null.
   */
  public Connection getConnection()
  {
    Connection conn = null;
    try
    {
      conn = connectionCache.getConnection();
      conn.setAutoCommit(false);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      try { if(conn.getAutoCommit()) { conn.close(); conn = null; } }
      catch(Exception x) { conn = null; }
    }
    catch(Throwable t)
    {// for the weirdo errors, too
    }
    return conn;
    // can have a null conn in here, it's up to client to check for null at the calling end
    // ( and perhaps throw an exception of its own? )
  }

  /**
   * If getConnection() returned null, the calls here throw and are caught, so null is returned.
   */
  public Connection getReadOnlyConnection()
  {
    // convenience method
    Connection conn = null;
    try
    {
    	conn = this.getConnection();
      conn.setReadOnly(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      try { if(!conn.isReadOnly()) { conn.close(); conn = null; } }
      catch(Exception x) { conn = null; }
    }
    catch(Throwable t)
    {
    }
    return conn;
    // can have a null conn in here, it's up to client to check for null at the calling end
    // ( and perhaps throw an exception of its own? )
  }


  /**
   * Write-once. The field keeps the raw string, but the cache gets the parsed value. For example
   * "12" gives 12, while "abc", "0" or "-5" give 30.
   */
  public final void setMaxLimit(String maxLimitIn)
  {
    if(null == this.maxLimit)
    {
      this.maxLimit = maxLimitIn;

      // the default stays in the local variable when the string can't be parsed
      int maxLimit = MAX_CONNECTION_LIMIT;
      try
      {
        
        maxLimit = Integer.parseInt(maxLimitIn);
      }
      catch(Exception ex)
      {
         
      }
      finally
      {
        
        // This check sits in finally, so it also runs after a parse failure.
        if(maxLimit <= 0)
        {// in case they passed in a dumb value ...
          maxLimit = MAX_CONNECTION_LIMIT;
        }
        try
        {
          connectionCache.setMaxLimit(maxLimit);
        }
        catch(java.sql.SQLException ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

}
