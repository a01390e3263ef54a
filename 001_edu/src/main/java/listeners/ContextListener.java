package listeners;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.struts.util.ServletContextWriter;

public final class ContextListener 
  implements ServletContextAttributeListener,ServletContextListener {
    
    // private fields
    private ServletContext context = null;
    
    private static final String LINE_SEPARATOR = 
        System.getProperty ("line.separator", "\r\n\r\n");
    private static final String DSN = 
        "javax.servlet.jsp.jstl.sql.dataSource";
    
    private BasicDataSource ds = new BasicDataSource();
    private ServletContextWriter sw = null;
    
    private boolean isFinalized;

  //Public Methods
  public void contextInitialized(ServletContextEvent event) {
      this.context = event.getServletContext();
      log("CONTEXT Initializing()");

      configureDataSource();

      setupConnectionPool();
      context.setAttribute("pool", ds);
      log("CONTEXT Initialized()");
  }

  public void contextDestroyed(ServletContextEvent event) {
      log("CONTEXT: contextDestroyed()");

      // check that this isn't called more than once
      finalize();
      
      // nullify the pool
      context.removeAttribute("pool");
      context = null;
  }

  public void attributeAdded(ServletContextAttributeEvent event) {
     
      log("CONTEXT: attributeAdded('" + event.getName() +
          "', '" + event.getValue() + "')");
  }

  public void attributeRemoved(ServletContextAttributeEvent event) {

      log("CONTEXT: attributeRemoved('" + event.getName() +
          "', '" + event.getValue() + "')");
  }

  public void attributeReplaced(ServletContextAttributeEvent event) {
      
      log("CONTEXT: attributeReplaced('" + event.getName() +
          "', '" + event.getValue() + "')");
  }

  private void log(String message) {
      String msg = "[CONTEXTLISTENER]:: " + this.getClass().getName() +
          " " + message;
      if (context != null) {
          context.log(msg);
      } else {
          System.err.print(msg);
      }
  }
  
  private void log(String message, Throwable t) {
      String msg = "" + this.getClass().getName() + 
          " [ContextListener] :: " + message;
      if (context != null) {
          context.log(msg, t);
      } else {
          System.err.print(msg);
          t.printStackTrace(System.err);
      }
  }
  
  private void configureDataSource() {
      Context ctx = null;
      // A javax.sql.DataSource retrieved from a JNDI naming context.
      DataSource ds = null;
      // The database Connection to execute the SQL statement
      Connection conn = null;
      
      try {
          
          testConnection2("select user, sysdate from dual");
          
          ctx = new InitialContext();
          
          log("ctx = "+ctx);
          listContext("Empty",ctx, "java:comp/env");

          ds = 
              (DataSource)ctx.lookup(
                  "java:comp/env/jdbc/bookstoreCPDS");

          log("CPDS = "+ds);
          listContext("Empty, after DS lookup",
                      ctx, "java:comp/env/jdbc/bookstoreCPDS");

          conn = ds.getConnection();
          testConnection(conn, "select user, sysdate from dual");

      } catch (Exception ex) {
          log(ex.getLocalizedMessage(), ex);
      } finally {
          log("conn = "+conn);
          if (conn != null) {
              try {
                  conn.close();
              } catch (Exception ex) {
                  log(ex.getLocalizedMessage(), ex);
              } finally {
                  conn = null;
              }
          }
      }
      
  }
  
  private void showContextEnv(String name, Context ctx) {
      log("");
      log("");
      log("###########################################################");
      log("ENVIRONMENT for CONTEXT: '"+name+"' ("+ctx+"): ");
      
      Hashtable<?,?> env = null;
      try {
          env = ctx.getEnvironment();
          log(env.toString());
      } catch (Exception ex) {
          ex.printStackTrace();
      }
      log("###########################################################");
      log("");
      log("");
  }
  
  
  
  private void testConnection2(String sql) {
      
      Context ctx = null;
      Context ctx2 = null;
      DataSource ds = null;
      
      try {
          ctx = new InitialContext();
          
          log("ctx = "+ctx);
          
          listContext("Empty",ctx, "java:comp/env");
          
          ctx2 = (Context)ctx.lookup(
              "java:/comp/env");

          listContext("ctx2 after java:/comp/env lookup on empty ctx",
                      ctx2, "java:comp/env");
          listContext("ctx2 after java:/comp/env lookup on empty ctx",
                      ctx2, "java:comp/env/jdbc/myoracle");
          
          ds = 
              (DataSource)ctx2.lookup("jdbc/myoracle");

          log("myoracle CONTEXT: ds = "+ds);
          
          testConnection(ds.getConnection(), sql);
          
          
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }
  
  private void testConnection(Connection conn, String sql) {
      log("In testConnection("+conn+", '"+sql+"')");
      PreparedStatement ps = null;
      ResultSet rs = null;
      Thread t = Thread.currentThread();
      
      try {
          ps = conn.prepareStatement(sql);
          // run a simple select
          if (ps.execute()) {
              rs = ps.getResultSet();
              ResultSetMetaData rsmd = null;
              int cols = 0;
              int rows = 0;
              StringBuffer sb = null;

              rsmd = rs.getMetaData();
              cols = rsmd.getColumnCount();
              log(""+t+" ==> RESULTS:");

              while (rs.next()) {
                  sb = new StringBuffer(2*50+1);
                  sb.append(""+t+" ==> Row #");
                  sb.append(rows++);
                  sb.append(": ");
                  log("cols = "+cols);
                  if (cols > 0) {
                      for (int i = 0; i < cols-1; i++) {
                          sb.append(rs.getString(i+1));
                          sb.append(" ");
                      }
                      sb.append(rs.getString(cols)+LINE_SEPARATOR);
                  }
                  log(sb.toString());
              }
              
          } else {
              log(""+t+" execute => update count = "+
                  ps.getUpdateCount());
          }   
          
          log("");
          log("");
          
          
      } catch (Exception ex) {
          ex.printStackTrace();
      } finally {
          if (ps != null) {
              try {
                  ps.close();
              } catch (Exception ex2) {
                  // ignored
              } finally {
                  ps = null;
              }
          }

          if (rs != null) {
              try {
                  rs.close();
              } catch (Exception ex3) {
                  // ignored
              } finally {
                  rs = null;
              }
          }
      }      
  }
  
  private void setupConnectionPool() {
      sw = new ServletContextWriter(this.context);
      
      String classname = this.getClass().getName();
      
      ds.setDefaultAutoCommit(false);
      ds.setDefaultReadOnly(true);
      ds.setDriverClassName("oracle.jdbc.driver.OracleDriver");
      ds.setLogAbandoned(true);
      ds.setRemoveAbandoned(true);
      ds.setUrl("jdbc:oracle:oci:@db.example");
      ds.setUsername("wwwuser");
      ds.setPassword("CHANGE_ME");
      ds.setValidationQuery("select 1 from dual");
      
      ds.setMaxActive(30);
      ds.setMaxIdle(1);
      ds.setMaxWait(-1L);  // waits indefinitely for a free connection
      
      try {
          // route the pool's log output to the servlet context log
          ds.setLogWriter(sw);
      } catch (Exception ex) {
          log("IGNORED: Exception setting log writer for "+ds, ex);
      }
      
      
      Connection conn = null; 
      try {
          conn = ds.getConnection();
          sw.println(classname+": "+
                     "DBCP UTILS REPLACING STRUTS UTILS: "+
                     "Got conn = "+conn+" from DBCP BasicDataSource:"+ds+
                     " Testing connection!");
          
          log("sw.checkError() returns "+sw.checkError());
          
          testConnection(conn, "select sysdate from dual");
          
          sw.println(classname+": "+
                     "DBCP UTILS REPLACING STRUTS UTILS: "+
                     "RETURNED result successfully!!");
          
          bindDataSource(ds, DSN);
          
      } catch (SQLException sqle) {
          sw.println(classname+": "+
                     "Got SQL exception using DBCP Basic Connection pool: "+
                     ds+" "+sqle.getLocalizedMessage());
          sqle.printStackTrace();
      } catch (Throwable t) {
          sw.println(classname+": "+
                     "Got Throwable exception using DBCP Basic Connection pool: "+
                     ds+" "+t.getLocalizedMessage());
          t.printStackTrace();
      } finally {
          try {
              if (conn != null) {
                  conn.close();
              }
          } catch (Exception ex) {
              log("Cannot close connection", ex);
          } finally {
              conn = null;
          }
      }
      
  }
  
  private boolean bindDataSource(DataSource newds, String name) { 
      
      Context ctx = null;
      try {
          ctx = new InitialContext();
          log("Binding ds to "+name);
          ctx.bind(name, newds);  

      } catch (Exception ex) {
          log("Error binding data source to name 'javax.servlet.jsp.jstl.sql.dataSource'"+
              ex.getLocalizedMessage(), ex);
          ex.printStackTrace();
          return false;
      }
      
      log("SUCCESSFULLY BOUND data source to name 'javax.servlet.jsp.jstl.sql.dataSource'");
      return true;
  }
  
  
  private void removeDataSource() {
      try {
          // close the pool's connections
          ds.close();
      } catch (Exception ex) {
          log("Exception closing struts ds", ex);
          ex.printStackTrace();
      } finally {
          ds = null;
      }
  }
  
  private void stopLogging() {
      try {
          sw.close();
      } catch (Exception ex2) {
          log("Exception closing STRUTS sw ", ex2);
          ex2.printStackTrace();
      } finally {
          sw = null;
      }
  }
  
  public void finalize() {
      // ONLY allow this to execute once
      if (isFinalized) {
          log("Class "+this.getClass().getName()+" has ALREADY BEEN finalized!");
          return;
      } else {
          log("Class "+this.getClass().getName()+" is BEING finalized!");
      }
      removeDataSource();
      stopLogging();
      isFinalized = true;
  }
  
  private void listContext(String name, 
                              Context ctx,
                              String ctxname) {
      log("");
      log("");
      log("###########################################################");
      log("Names for CONTEXT "+name+"("+ctx+"), name = "+
          ctxname+"): ");
      NamingEnumeration<NameClassPair> list = null;
      int i = 0;
      NameClassPair loc = null;
       
      try {
          list = ctx.list(ctxname);
          while (list.hasMore()) {
              loc = list.next();
              log(""+(i++ + 1)+". "+loc);
          }
      } catch (Exception ex) {
          log("Possible naming exception: "+ex.getLocalizedMessage());
          ex.printStackTrace();
      }
      showContextEnv(name, ctx);
      
      log("###########################################################");
      log("");
      log("");
      
  }

}
