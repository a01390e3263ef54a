/*
 * Supplies JDBC connections from a JNDI DataSource looked up under the JSTL data-source name or,
 * when that lookup throws, from an Oracle connection cache configured from a resource bundle named
 * after this class. The no-argument constructor runs init to pick the source, while the Properties
 * constructor always builds the cache and fills it from the given properties. The user, creds, URL
 * and limit setters take effect only while their field is still null, and each pushes its value
 * into the cache. Every connection getter tries dataSource first and otherwise the cache, and
 * failures come back as null rather than as exceptions.
 */
package edu.mit.is.warehouse.financial.reports.sao.beans;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

public final class ConnectionBean implements Serializable 
{
     /**
      * Default pool size, used when no limit is configured, when it does not parse, or when it is
      * not positive.
      */
     private static final int MAX_CONNECTION_LIMIT = 30;
     private static final String MAX_CONNECTION_LIMIT_STR = String.valueOf(MAX_CONNECTION_LIMIT);

     /**
      * JNDI name that init looks up directly on a new InitialContext.
      */
     private static final String DSN = "javax.servlet.jsp.jstl.sql.dataSource";
     
     /**
      * Null marks these four fields as not yet set, which is what lets the setters apply only the
      * first value.
      */
     private String user = null;
     private String creds = null;
     private String URL = null;
     private String maxLimit = null;
     /**
      * Built only on the fallback path and by the Properties constructor, so it stays null after a
      * successful lookup.
      */
     private OracleConnectionCacheImpl ds = null;
     private DataSource dataSource = null; // the container's, when init() finds one


     public ConnectionBean(){init();}


     /**
      * Only the first instance to reach here is stored; later instances leave the stored one in
      * place.
      */
     private final void registerGlobally()
     {
          if(Utilities.getGlobalConnectionBean() == null)
          {
               Utilities.setGlobalConnectionBean(this);
          }
     }

     private void init()
     {
          try
          {
               // Any exception here, including a failed lookup or a failed cast, sends
               // construction down the cache path instead.
               Context initCtx = new InitialContext();
               dataSource = (DataSource) initCtx.lookup(DSN);
          }
          catch(Exception e)
          {
               e.printStackTrace();
               System.err.println("..ignore, causing catastrophic failure later on?");
               initTemp();
               return;
          }
          // Registration happens here only after a successful lookup; the fallback path registers
          // at the end of initTemp.
          registerGlobally();
     }

     private void initTemp()
     {
          PropertyResourceBundle rb = null;

          try
          {
               ds = new OracleConnectionCacheImpl();
               // The bundle base name is the fully qualified class name, so a properties file of
               // that name must be on the classpath.
               rb = (PropertyResourceBundle) ResourceBundle.getBundle(this.getClass().getName());
          }
          catch(Exception e)
          {
               e.printStackTrace();
          }
          if(rb != null)
          {
               // ResourceBundle.getString throws MissingResourceException for an absent key, and
               // nothing here catches it.
               setUser(rb.getString("USER"));
               setCreds(rb.getString("creds"));
               setURL(rb.getString("URL"));

               // With no MAX_CONNECTION_LIMIT key, the limit becomes "30".
               setMaxLimit(rb.containsKey("MAX_CONNECTION_LIMIT") ? rb.getString("MAX_CONNECTION_LIMIT") : MAX_CONNECTION_LIMIT_STR);
          }
          else
          {
               setMaxLimit(MAX_CONNECTION_LIMIT_STR);
          }
          registerGlobally();
     }

     /**
      * Unlike getConnection, this leaves auto-commit as the source supplies it; any failure
      * returns null.
      */
     public Connection getDefaultConnection() 
     {
          Connection conn = null;
          try
          {
               conn = (dataSource != null) ? dataSource.getConnection() : ds.getConnection();
          }
          catch(Exception e)
          {
               e.printStackTrace();
          }
          catch(Throwable t)
          {
          }
          return(conn);
     }

     /**
      * Starts from getConnection, so auto-commit is already off before both modes are applied. If
      * that returns null, the null checks in the catch also fail and null is returned.
      */
     public Connection getConnection(boolean readOnly, boolean autoCommit) 
     {
          Connection conn = null;
          try
          {
               conn = getConnection();
               conn.setReadOnly(readOnly);
               conn.setAutoCommit(autoCommit);
          }
          catch(Exception e)
          {
               e.printStackTrace();
               // a connection in another mode than asked for is not handed out
               try { if(conn.isReadOnly() != readOnly || conn.getAutoCommit() != autoCommit) { conn.close(); conn = null; } }
               catch(Exception x) { conn = null; }
          }
          catch(Throwable t)
          {
          }
          return(conn);
     }

     public Connection getConnection() 
     {
          Connection conn = null;
          try
          {
               conn = (dataSource != null) ? dataSource.getConnection() : ds.getConnection();
               // Auto-commit is off by default, so callers must commit their own work.
               conn.setAutoCommit(false);
          }
          catch(Exception e)
          {
               e.printStackTrace();
               // The connection is kept only if it is already out of auto-commit. A null
               // connection fails this check and leaves conn null.
               try { if(conn.getAutoCommit()) { conn.close(); conn = null; } }
               catch(Exception x) { conn = null; }
          }
          catch(Throwable t)
          {
          }
          return(conn);
     }

     /**
      * Returns a connection that is both read-only and out of auto-commit.
      */
     public Connection getReadOnlyConnection()
     {
          Connection conn = null;
          try
          {
               conn = getConnection();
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
          return(conn);
     }

     /**
      * The raw string is kept as given, but the cache receives the parsed number.
      */
     public final void setMaxLimit(String maxLimit)
     {
          if(this.maxLimit == null)
          {
               this.maxLimit = maxLimit;
               int newMax = MAX_CONNECTION_LIMIT;
               try
               {
                    // If parsing fails, newMax stays 30. For example, "abc" gives 30, "-5" gives
                    // 30 and "12" gives 12.
                    newMax = Integer.parseInt(maxLimit);
               }
               catch(Exception e)
               {

               }
               finally
               {
                    if(newMax <= 0) //non-positive values fall back to the default
                    {
                         newMax = MAX_CONNECTION_LIMIT;
                    }
                    try
                    {
                         // A SQLException from the cache is ignored, which leaves its limit
                         // unchanged.
                         ds.setMaxLimit(newMax);
                    }
                    catch(SQLException sqlEx){}
               }
          }
     }

     /**
      * Passing null leaves the field null, so a later call can still set the user.
      */
     public final void setUser(String user)
     {
          if(this.user == null)
          {
               this.user = user;
               ds.setUser(user);
          }
     }

     //this expects a string keyed "USER" for the user to connect to
     //a string keyed "creds" for the creds of the user
     //a string keyed "URL" for the database URL
     public ConnectionBean(Properties props)
     {
          // This path never attempts the JNDI lookup and never registers the instance globally.
          try { ds = new OracleConnectionCacheImpl(); } catch(SQLException e) { e.printStackTrace(); }
          if(props != null)
          { 
               setUser(props.getProperty("USER"));
               setCreds(props.getProperty("creds"));
               setURL(props.getProperty("URL"));
               // A missing limit property falls back to the default string.
               setMaxLimit(props.getProperty("MAX_CONNECTION_LIMIT", MAX_CONNECTION_LIMIT_STR));
          }
          else
          {
               setMaxLimit(MAX_CONNECTION_LIMIT_STR);
          }
     }
     
     public final String getUser()
     {
          return(user);
     }

     /**
      * The value is handed to the cache as its password.
      */
     public final void setCreds(String creds)
     {
          if(this.creds == null)
          {
               this.creds = creds;
               ds.setPassword(creds);
          }
     }
     
     public final String getURL()
     {
          return(URL);
     }

     public final void setURL(String URL)
     {
          if(this.URL == null)
          {
               this.URL = URL;
               ds.setURL(URL);
          }
     }

     /**
      * Closes only the cache; a container DataSource is left alone.
      */
     protected void finalize() throws Throwable
     {
          if(ds != null)
          {
               try
               {
                    ds.close();
               }
               catch(SQLException e){}
          }
          super.finalize();
     }

     public void freeConnection(Connection con){}

}
