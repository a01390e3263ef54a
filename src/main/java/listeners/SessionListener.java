/*
 * Logs every session lifecycle and attribute event to the servlet context log, or to standard
 * output when no context is held. The context is shared instance state: it is captured when a
 * session is created and cleared when one is destroyed. After any destroy, output goes to standard
 * output until the next session is created. Private helpers list a JNDI naming context, print its
 * environment, look up a data source and run an SQL statement, logging each row. Finalization
 * closes the Struts writer, guarded by a flag.
 */
package listeners;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.sql.DataSource;

import org.apache.struts.util.ServletContextWriter;

public final class SessionListener 
  implements HttpSessionAttributeListener,HttpSessionListener {

    // Private fields
    /**
     * The line separator.
     */
    private static final String LINE_SEPARATOR =
        System.getProperty("line.separator", "\r\n\r\n");
    
    /**
     * Read by both log methods to pick the destination; the latest create or destroy event across
     * all sessions decides it.
     */
    private ServletContext context = null;
    /**
     * The null check in stopLogging lets that method run even when this writer was never set.
     */
    private ServletContextWriter sw = null;

    /**
     * Set after the first finalize run so that a later call only logs and returns.
     */
    private boolean isFinalized;
    
    //Public methods
  public void attributeAdded(HttpSessionBindingEvent event) {
      // Values are joined by string concatenation, so a null attribute value prints as "null".
      log("attributeAdded('" + event.getSession().getId() + "', '" +
          event.getName() + "', '" + event.getValue() + "')");      
  }

  public void attributeRemoved(HttpSessionBindingEvent event) {
      log("attributeRemoved('" + event.getSession().getId() + "', '" +
          event.getName() + "', '" + event.getValue() + "')");
  }

  public void attributeReplaced(HttpSessionBindingEvent event) {
      log("attributeReplaced('" + event.getSession().getId() + "', '" +
          event.getName() + "', '" + event.getValue() + "')");
  }

  public void sessionCreated(HttpSessionEvent event) {
      // Captured here so that later log calls reach the container log instead of System.out.
      this.context = event.getSession().getServletContext();
      log("sessionCreated('" + event.getSession().getId() +"')");
  }

  public void sessionDestroyed(HttpSessionEvent event) {
      log("sessionDestroyed('" + event.getSession().getId() +"')");
      // Cleared only after logging, so the destroy message itself still reaches the container log.
      this.context = null;

  }

  /**
   * If reading the environment fails, the stack trace is printed and the closing banner is still
   * written.
   */
  private void showContextEnv(String name, Context ctx) {
      log("");
      log("");
      log("###########################################################");
      log("ENVIRONMENT for context '"+name+"' ("+ctx+"): ");
      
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
  
  /**
   * Starts from a fresh InitialContext, looks up java:/comp/env and lists names, then looks up
   * jdbc/myoracle and runs sql on a connection from it; the first exception is printed and the
   * remaining steps are skipped.
   */
  private void testConnection2(String sql) {
      
      Context ctx = null;
      Context ctx2 = null;
      DataSource ds = null;
      
      try {
          ctx = new InitialContext();
          
          log("ctx = "+ctx);
          
          // Lists the initial context by its full env name, for comparison with the listings after
          // the lookup.
          listContext("Empty",ctx, "java:comp/env");
          
          ctx2 = (Context)ctx.lookup(
              "java:/comp/env");

          listContext("ctx2 after java:/comp/env lookup on empty ctx",
                      ctx2, "java:comp/env");
          listContext("ctx2 after java:/comp/env lookup on empty ctx",
                      ctx2, "java:comp/env/jdbc/myoracle");
          
          // Resolved relative to ctx2, which is already the env context, so the java:comp/env
          // prefix is omitted.
          ds = 
              (DataSource)ctx2.lookup("jdbc/myoracle");

          log("myoracle context: ds = "+ds);
          
          Connection conn = ds.getConnection();
          testConnection(conn, sql);
          conn.close();
          
          
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }
  
  /**
   * Prefixing messages with the current thread tells apart output from concurrent callers.
   */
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
                  // Written once per row, not once per result.
                  log("cols = "+cols);
                  // With zero columns the row line holds only its prefix.
                  if (cols > 0) {
                      // Columns 1 to cols-1 each get a trailing space and the last column gets
                      // LINE_SEPARATOR, so columns a, b, c give "a b c" plus the separator.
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
          // Each close has its own catch, so a failure closing the statement does not stop the
          // result set from being closed.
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
  
  private void stopLogging() {
      try {
          if (sw != null) {
              sw.close();
          }
      } catch (Exception ex2) {
          log("Exception closing STRUTS sw ", ex2);
          ex2.printStackTrace();
      } finally {
          // Reset whether close succeeded or threw.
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

        // The writer is closed before the flag is set.
        stopLogging();
        isFinalized = true;
    }
    
    private void listContext(String name, 
                                Context ctx,
                                String ctxname) {
        log("");
        log("");
        log("###########################################################");
        log("Names for context "+name+"("+ctx+"), name = "+
            ctxname+"): ");
        NamingEnumeration<NameClassPair> list = null;
        int i = 0;
        NameClassPair loc = null;
         
        try {
            list = ctx.list(ctxname);
            while (list.hasMore()) {
                loc = list.next();
                // Numbering starts at 1, because i++ yields the old value before adding one.
                log(""+(i++ + 1)+". "+loc);
            }
        } catch (Exception ex) {
            log("Possible naming exception: "+ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        // Runs after listing even when the listing failed.
        showContextEnv(name, ctx);
        
        log("###########################################################");
        log("");
        log("");
        
    }

  
    private void log(String message) {
        if (context != null) {
            // Only this branch adds the class name to the prefix.
            context.log("SESSIONLISTENER: [" + 
                        this.getClass().getName() +
                        "] ==>" + message);
        } else {
            System.out.println("SESSIONLISTENER: " + message);
        }
    }
  
    // log the Throwable, too
    private void log(String message, Throwable t) {
        if (context != null) {
            context.log("SESSIONLISTENER: " + message, t);
        } else {
            System.out.println("SESSIONLISTENER: " + message);
            // Without a context, the stack trace goes to standard output next to the message.
            t.printStackTrace(System.out);
        }
    }

  
}
