/*
 * Handles GET and POST by writing a diagnostic HTML page that lists request parameters and
 * attributes, then stops unless the request arrived on port 443. For cmd=start it makes sure the
 * session holds a database connection and an authenticated user name, and takes that name from the
 * client-certificate email attribute. It then builds a UserBean on that connection, sets its user
 * to the session user and forwards to the page named by the target parameter. Every helper logs
 * through the servlet context that init stores. The session attributes AUTHENTICATED_CONNECTION
 * and AUTHENTICATED_USER are the state shared by doGet, setSessionUser and bindConnection.
 */
package edu.mit.is.warehouse.financial.reports.sao.servlets;

import edu.mit.is.warehouse.financial.reports.sao.beans.UserBean;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.sql.Connection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

public class Controller extends HttpServlet {
     /**
      * JNDI name that bindConnection passes to InitialContext.lookup. The object found there is
      * cast to DataSource, so any other type ends in a ClassCastException, which is wrapped in a
      * ServletException.
      */
     private static final String DSN = "javax.servlet.jsp.jstl.sql.dataSource";
     /**
      * Set only in init and dereferenced by every logging helper, so request handling depends on
      * init having run first, which the servlet container does before service.
      */
     private ServletContext      ctx = null; // Servlet Context node
     /**
      * Used as the prefix on most context log lines, so entries can be traced to this servlet.
      */
     private String className       = getClass( ).getName( ); // This class's name
    /**
     * Logged twice in a row by the dump helpers to separate blocks in the log. The fallback
     * applies only when the system property is absent.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n\r\n");

     /**
      * Keeps the servlet context that all later log and dispatcher calls use.
      */
     public void init( ServletConfig cfg )
        {
          ctx = cfg.getServletContext( );
          ctx.log(className + ".init( cfg = " + cfg + " ) , ctx = " + ctx);
        }

        /**
         * Writes the page header, the parameter table and the attribute table before the port
         * check, so even rejected requests show these diagnostics. Any exception is printed into
         * the page and rethrown as a ServletException, and the writer is flushed and closed in
         * every case.
         */
        public void doGet(HttpServletRequest req, HttpServletResponse rsp)
          throws ServletException, IOException
        {
             PrintWriter out = null;
           try
           {
               rsp.setContentType("text/html");
               out = rsp.getWriter();

               printPageHeader(out);
               dumpRequestParams(req, rsp, out);
               // FOR DEBUGGING ONLY  !!!!
               dumpRequest(req, rsp, out);


               // Only a request to port 443 goes on. Any other port gets the message and footer,
               // and the method returns.
               if( req.getServerPort( ) != 443 )
                 {
                     out.println("<h1>" + "SAO Financial Reports Controller Servlet: INSECURE connection!! Aborting." +
                                 "</h1>");
                     printPageFooter(out);
                     return;
                 }

		           // Only the exact value "start" triggers the session work below. A missing cmd
		           // is echoed through escapeHtml as the text "null".
		           String cmd = req.getParameter("cmd");
               out.println("<FONT COLOR=\"#FF0000\">Request parameter cmd is '" + escapeHtml(cmd) + "'</FONT><BR>");

               HttpSession session = req.getSession();
               out.println("Session " + session + " is " + (session.isNew() ? "" : "not") + " new.<br>");
               String uname = null;
               if( (cmd != null ) && cmd.equals("start")){
                   out.println("Processing command '" + cmd + "'");
                   Connection conn = null;
                   Object obj = session.getAttribute("AUTHENTICATED_CONNECTION");
                   // With no connection in the session yet, setSessionUser binds one and resolves
                   // the user name. The attribute is then read again, because setSessionUser
                   // stores the connection without returning it.
                   if( obj == null ){
                    out.println("session.getAttribute(\"AUTHENTICATED_CONNECTION\")  returns NULL!");

                    setSessionUser(req);
                    dumpSession(session, out);

                    obj = session.getAttribute("AUTHENTICATED_CONNECTION");
                    conn = (Connection)obj;
                    out.println("session.getAttribute(\"AUTHENTICATED_CONNECTION\")  , after setSessionUser() returns conn = " + conn);
                    // Java assertions run only when enabled with -ea. Otherwise a null conn passes
                    // through to the UserBean.
                    assert (conn != null);
                   }
                   else
                       {
                          conn = (Connection)obj;
                          out.println("session.getAttribute(\"AUTHENTICATED_CONNECTION\") = " + conn);
                       }

                   // The bean's user is set twice, first to the fixed name and then to the session
                   // user. getUser is printed after each step, so the page shows what the bean
                   // reports at each stage.
                   UserBean ub = new UserBean();
                   ub.setConnection(conn);
                   out.println("Getting (default) current user = " + ub.getUser());
                   out.println("<BR>");
                   uname = "WWWUSER";
                   out.println("Setting current user to " + uname );
                   out.println("<BR>");
                   ub.setUser(uname);
                   out.println("Getting current user = " + ub.getUser());
                   out.println("<BR>");
                   // Reads the name that setSessionUser stored: the certificate email up to '@',
                   // in upper case.
                   uname = (String)session.getAttribute("AUTHENTICATED_USER");
                   out.println("Setting current user to " + uname );
                   out.println("<BR>");
                   ub.setUser(uname);
                   out.println("FINAL: CURRENT USER = " + ub.getUser());
                   out.println("<BR>");
                   // Stored in the session here, and populateReqBeanAndXfer also puts it on the
                   // request under the same name for the target page.
                   session.setAttribute("userbean", ub);
                   // The leading "/" is needed because ServletContext.getRequestDispatcher accepts
                   // only context-relative paths that start with "/". A missing target parameter
                   // becomes "/null".
                   String targetPage = "/" + req.getParameter("target");
                   // the target stays among the application's pages: nothing above them, nothing in WEB-INF or META-INF
                   if( URI.create("file://" + targetPage).getPath().toUpperCase().matches(".*/(\\.\\.|WEB-INF|META-INF)([/;].*)?") )
                       throw new ServletException("Target '" + escapeHtml(targetPage) + "' is not a page of the application!");
                   // The check above upper-cases the URI path. A target of "../x" becomes "/../x",
                   // which matches "/.." followed by "/", and "web-inf/a.jsp" matches as
                   // "/WEB-INF/A.JSP"; both throw. "reports/a.jsp" passes. Characters that
                   // URI.create rejects, such as a space, raise IllegalArgumentException, which
                   // the catch below turns into a ServletException.
                   out.println("<FONT COLOR=\"#FF0000\">Request parameter target is '" + escapeHtml(targetPage) + "'</FONT><BR>");
                   // RequestDispatcher.forward needs a response that is not yet committed, and it
                   // clears whatever output is still buffered. So the diagnostic text only reaches
                   // the client if the buffer was flushed earlier.
                   printPageFooter(out);
                   populateReqBeanAndXfer("userbean", ub, targetPage, req, rsp);
               }
           }
           catch(Exception e){
               // Puts the stack trace in the page before wrapping it, so the cause is visible in
               // the browser and to the container.
               e.printStackTrace(out);
               throw new ServletException(e.getLocalizedMessage(), e);
           }
           finally{
                // Exceptions from flush or close are ignored on purpose, so a writer fault cannot
                // hide the outcome already reached in the try block.
                try {
                    out.flush();
                    ctx.log(className + ": doGet(): out successfully flushed!");
                    out.close();
                    ctx.log(className + ": doGet(): out successfully closed!");
                    out = null;
                }
                catch(Exception e2){
                    out = null;
                }
                finally {
                     out = null;
                }
            }
        }

        /**
         * POST takes exactly the same path as GET, including the port check and the cmd handling.
         */
        public void doPost(HttpServletRequest req, HttpServletResponse rsp)
          throws ServletException, IOException
        {
            this.doGet(req, rsp);
        }

        /**
         * Copies every request attribute into a map while logging each one, then renders the map
         * as a two-column table. When there are no attributes it prints a heading and returns.
         * HashMap iteration gives no fixed row order.
         */
        private void dumpRequest(HttpServletRequest req, HttpServletResponse rsp, PrintWriter out) throws IOException{
          String name = null;
          Object val = null;
          Map hmap = new HashMap();
          for( Enumeration e = req.getAttributeNames(  ) ; e.hasMoreElements( ) ;) {
              name = (String) e.nextElement( );
              val = req.getAttribute(name);
              ctx.log(className + ": request Attribute name = " + name + ", value = " + val );
              hmap.put(name, val);
          }
          rsp.setContentType("text/html");
          // Falls back to the response writer when the caller passes no writer. doGet always
          // passes one.
          if( out == null )
            out = rsp.getWriter( );
          ctx.log(className + ": Map = " + hmap );
          if( hmap.isEmpty( ) ){
                out.println("<font color=\"red\">" + "<h1>" + "SAO Financial Reports Controller Servlet" +
                              "<br><br>" +  "No request attributes!"  + "</h1></font><br>");
                return;
          }

          out.println("<h1>" + "SAO Financial Reports Controller Servlet" +
                        "<br><br>" +  "Request Attributes:"  + "</h1><br>");
          out.println("<table BORDER CAPTION=\"Request Attributes\"> <TR><TH>Name</TH><TH>Value</TH></TR>");
          Set entries = null;
          Map.Entry entry = null;
          Object key = null, value = null;
          entries = hmap.entrySet( );
          for( Iterator iter = entries.iterator( ) ; iter.hasNext( ) ; ) {
            entry = (Map.Entry)iter.next( );
            key = entry.getKey( );
            value = entry.getValue( );
            ctx.log( className + ": request[" + key + "] = " + value);
            out.println("<TR><TD>" + key + "</TD><TD>" + value + "</TD></TR>");
          }
          out.println("</table>");
          hmap.clear( );
          hmap = null;
        }

      /**
       * Writes session metadata and a table of session attributes. A null writer falls back to a
       * new writer on System.err, and a null session is reported and ends the call.
       */
      private void dumpSession(HttpSession sess, PrintWriter stream){
             if( stream == null ){
                    ctx.log("NULL writer passed to dumpSesion(). Setting output to System.err.");
                    stream = new PrintWriter(new OutputStreamWriter(System.err));
             }

             if( sess == null ){
                    ctx.log("NULL session passed!<BR>");
                    stream.println("NULL session passed!<BR>");
                    return;
             }

           stream.println("Session: ID = " + sess.getId( ) + "<br>");
           stream.println("Session: isNew = " + sess.isNew( ) + "<br>");
           // getCreationTime and getLastAccessedTime return milliseconds since the epoch, so they
           // are wrapped in Date to print readably.
           stream.println("Session: Creation time = " + new Date(sess.getCreationTime( ) ) + "<br>");
           stream.println("Session: last accessed time  = " + new Date(sess.getLastAccessedTime( )) + "<br>" );
           // The value is in seconds. A negative value means the session never times out.
           stream.println("Session: Max inactive interval = " + sess.getMaxInactiveInterval( ) + "<br>");
           String name = null;
           Object val = null;
           Map hmap = new HashMap();
           for( Enumeration e = sess.getAttributeNames(  ) ; e.hasMoreElements( ) ;) {
               name = (String) e.nextElement( );
               val = sess.getAttribute(name);
               hmap.put(name, val);
           }

           ctx.log(className + ": Session Map = " + hmap );
           if( hmap.isEmpty( ) ){
                 stream.println("<h1>" + "SAO Financial Reports Controller Servlet: " +
                    "No session attributes!" +
                      "</h1><br>");
                 return;
           }
           stream.println("<h1> " +  "Session Attributes: "  + "</h1><br>");
           stream.println("<table BORDER CAPTION=\"Session Attributes\"> <TR><TH>Name</TH><TH>Value</TH></TR>");
           Set entries = null;
           Map.Entry entry = null;
           Object key = null, value = null;
           entries = hmap.entrySet( );
           for( Iterator iter = entries.iterator( ) ; iter.hasNext( ) ; ) {
             entry = (Map.Entry)iter.next( );
             key = entry.getKey( );
             value = entry.getValue( );
             ctx.log( className + ": session[" + key + "] = " + value);
             stream.println("<TR><TD>" + key + "</TD><TD>" + value + "</TD></TR>");
           }
           stream.println("</table>");
           hmap.clear( );
           hmap = null;
        }

        /**
         * Returns at once when the session already holds both a non-blank user name and a
         * connection. Otherwise it logs request details, binds a connection and, if no user name
         * is set yet, derives one from the SSL_CLIENT_S_DN_Email request attribute.
         */
        private void setSessionUser(HttpServletRequest req) throws ServletException {
         HttpSession session = req.getSession();
         if( session == null ){
                ctx.log(className + ": setSessionUser(): NULL session passed!<BR>");
                return;
         }

          boolean doChecks  = true;   // Reset to default each time thru .
           // If these are set, then don't do any more work . . .
        Object result = session.getAttribute("AUTHENTICATED_CONNECTION");
        ctx.log(className + ": AUTHENTICATED_CONNECTION WAS == '" + result + "'");

        String uname = (String)session.getAttribute("AUTHENTICATED_USER");
        ctx.log(className + ": AUTHENTICATED_USER WAS == '" + uname + "'");
        // A value of "  " trims to length 0, so doChecks becomes true, just as it does for null. A
        // missing connection forces the checks as well.
        doChecks = ((uname == null) || ((uname = uname.trim()).length() <= 0));
        doChecks = doChecks || (result == null);
        if( !doChecks ){
          ctx.log(className + ": doChecks: Client checks skipped . . .");
          ctx.log(className + ": AUTHENTICATED_USER already set to '" + uname + "'");
          ctx.log(className + ": AUTHENTICATED_CONNECTION already set to '" + result + "'");
          ctx.log( className + ": EXITING setSessionUser(" + req + ")");
          return;
        }

        if( req == null ){
                ctx.log(className + ": setSessionUser(): NULL request passed!<BR>");
                return;
        }

        ctx.log(className + ": BEFORE: doChecks = " + doChecks + ", request[SSL_CLIENT_S_DN_Email] = " +
                   req.getAttribute("SSL_CLIENT_S_DN_Email"));

        ctx.log(className + ": Invoking dumpRequestAttributes(request);");
        dumpRequestAttributes(req);
        getRemoteInfo(req);
        ctx.log(className + ": AFTER: request[SSL_CLIENT_S_DN_Email] = " +
                    req.getAttribute("SSL_CLIENT_S_DN_Email"));

        showReqSessionInfo(req);
        // BIND Database connection
        if( session != null ){
                int pos = 0;
               // Reuses any connection already in the session. Otherwise it looks one up through
               // JNDI, or throws.
               bindConnection(session);
               uname = (String)session.getAttribute("AUTHENTICATED_USER");
               // Any non-null value, even a blank one, counts as already set, so the email
               // attribute is not consulted.
               if(  uname != null  ){
                  ctx.log( "AUTHENTICATED_USER session variable found! Returning . . .");
                   return;
               }
               else
                    ctx.log( "AUTHENTICATED_USER session variable NOT found! Examining request . . .");
               // BIND GLOBAL USER NAME
               uname = (String)req.getAttribute("SSL_CLIENT_S_DN_Email");
               if( (uname == null) || (uname.length() <= 0) ||
                  ((pos = uname.indexOf("@")  ) <= 0 ) ){
                        uname = "FATAL SECURITY ERROR: '" + uname + "' is not valid user!";
                        ctx.log(className + ": " + uname);
                        throw new ServletException(uname);
               }
               else{
                     uname = uname.toUpperCase();
                     uname = uname.substring(0,pos);
                     ctx.log(className + ": Setting session variable AUTHENTICATED_USER to '" + uname + "'");
                     session.setAttribute("AUTHENTICATED_USER", uname );
                     ctx.log(className + ": Finally, session variable AUTHENTICATED_USER is '" +
                        session.getAttribute("AUTHENTICATED_USER"));
                     ctx.log(className + ": MISC: request[[SSL_CLIENT_S_DN_Email]] = " +
                     req.getAttribute("SSL_CLIENT_S_DN_Email"));
                     showReqSessionInfo(req);
                    ctx.log( className + ": EXITING setSessionUser(" + req + ", " + session  + ")");
               }

        }// end of if session
    }


    /**
     * Writes only to the context log. It shows whether the client's session id came from a cookie
     * or from the URL, and whether it is still valid.
     */
    private void showReqSessionInfo(HttpServletRequest request) throws ServletException {

       ctx.log("Requested Session ID = " + request.getRequestedSessionId()                  );
        ctx.log("isRequestedSessionIdFromURL = "    +  request.isRequestedSessionIdFromURL() );
        ctx.log("isRequestedSessionIdFromCookie = " +  request.isRequestedSessionIdFromCookie() );
        ctx.log("isRequestedSessionIdValid = " +  request.isRequestedSessionIdValid() );
    }

    /**
     * Looks up the DataSource by DSN and stores one connection from it in the session. A
     * connection already present is kept. The ServletException for a null lookup is thrown inside
     * the try, so the catch wraps it a second time, keeping its message.
     */
    private void  bindConnection(HttpSession session) throws ServletException {

          ctx.log( "ENTERING bindConnection(" + session + ")");
          Object result = null;
          if( session  == null ) {
                ctx.log("NULL session passed!<BR>");
                return;
            }

          if(   (result = session.getAttribute("AUTHENTICATED_CONNECTION")) != null ){
             ctx.log(className + ": Found session attribute 'AUTHENTICATED_CONNECTION' set to " +
                            result + ", returning!");
             return;
          }

          InitialContext icxt = null;
          Connection conn = null;
           try
            {
               icxt = new InitialContext( );
               result = icxt.lookup(DSN);
               ctx.log("Looked-up object = " + result);
               if( result == null )
                    throw new ServletException("DataSource '" + DSN + "' not found in context!");
               ctx.log("Looked-up object class = " + result.getClass().getName());
               // This connection stays in the session and is reused by later requests, so it lives
               // as long as the session.
               conn = ((DataSource)result).getConnection( );
               session.setAttribute("AUTHENTICATED_CONNECTION", conn);
             }
         catch( Exception e )
           {
                 throw new ServletException(e.getLocalizedMessage(), e);
           }
         finally
           {
              ctx.log( "EXITING bindConnection(" + session + ")");
           }

    }

    /**
     * Log-only diagnostics. The HTTP-specific fields are logged only when the request is an
     * HttpServletRequest.
     */
    private void getRemoteInfo(ServletRequest request){
       ctx.log(LINE_SEPARATOR);
       ctx.log(LINE_SEPARATOR);
       ctx.log("####################REQUEST REMOTE INFO #####################");
        ctx.log(className + ": Request is " + (request.isSecure() ? "" : " not ") + "secure");
        ctx.log(className + ": Remote addr = " + request.getRemoteAddr());
        ctx.log(className + ": Remote host = " + request.getRemoteHost());
        if( request instanceof HttpServletRequest ){
             HttpServletRequest req = (HttpServletRequest)request;
             ctx.log(className + ": Received an HttpServletRequest!");
             ctx.log(className + ": Auth Type = " + req.getAuthType());
             ctx.log(className + ": Remote user = " + req.getRemoteUser());
        }
       ctx.log("#############################################################");
   }

  /**
   * Returns true if the lower-case request attribute authenticated_user is set, or if a marker
   * file exists under the web app. getRealPath can return null, for example when the application
   * is not unpacked, and that counts as no file.
   */
  private boolean skipChecks(ServletRequest request){
      boolean alreadySet = request.getAttribute("authenticated_user") != null;
      String file = ctx.getRealPath("/WEB-INF/classes/filters/.skipChecks");
      ctx.log( "realPath('/WEB-INF/classes/filters/.skipChecks') = " + file );
      boolean fileExists =  ((file != null) && (new File(file)).exists() ) ;
      boolean result = alreadySet || fileExists;
      ctx.log( className + ": AuthenticationFilter.skipChecks() : " +
              "alreadySet = " + alreadySet + ", fileExists = " + fileExists + ", result = " + result);
      return result;
  }

  /**
   * Logs each request attribute to the context log only. Nothing goes to the response.
   */
  private void dumpRequestAttributes(ServletRequest request){
       ctx.log(LINE_SEPARATOR);
       ctx.log(LINE_SEPARATOR);
       ctx.log("####################REQUEST ATTRIBUTES#####################");
      for( Enumeration e = request.getAttributeNames(  ) ; e.hasMoreElements( ) ;) {
        String name = (String) e.nextElement( );
        Object val = request.getAttribute(name);
        ctx.log(className + ": REQUEST[" + name + "] = '" + val + "'");
      }
     ctx.log("###########################################################");
       ctx.log(LINE_SEPARATOR);
       ctx.log(LINE_SEPARATOR);
  }

  /**
   * Puts the object on the request under attr, then forwards through the context dispatcher.
   * target must begin with "/", which doGet guarantees.
   */
  private void populateReqBeanAndXfer(String attr, Object obj, String target, ServletRequest req, ServletResponse rsp)
    throws IOException, ServletException {
       ctx.log( "Setting attribute '" + attr + "' to " + obj);
       req.setAttribute(attr, obj);
       ctx.getRequestDispatcher(target).forward(req, rsp);
  }

  /**
   * Opens the html and body elements that printPageFooter closes.
   */
  private void printPageHeader(PrintWriter out){
      out.println( "<html><head><title>SAO Financial Reports Controller Servlet</title></head>" +
                              "<body>");
  }
  private void printPageFooter(PrintWriter out){
        out.println( "</body></html>");
  }

  /**
   * Builds the parameter table. getParameter returns only the first value of a parameter that has
   * several. Both names and values go through escapeHtml because they come from the client.
   */
  private void dumpRequestParams(HttpServletRequest req, HttpServletResponse rsp, PrintWriter out )
      throws IOException{
    String name = null;
    String val = null;
    Map hmap = new HashMap();

    for( Enumeration e = req.getParameterNames(  ) ; e.hasMoreElements( ) ;) {
        name = (String) e.nextElement( );
        val = req.getParameter(name);
        ctx.log(className + ": request Parameter name = " + name + ", value = " + val );
        hmap.put(name, val);
    }

    if( out == null )
      out = rsp.getWriter( );

    ctx.log(className + ": Map = " + hmap );
    if( hmap.isEmpty( ) ){
    // The empty-parameter case prints a single heading with no table and returns early.
    out.println("<h1>" + "<br><br><br><br><br>SAO Financial Reports Controller Servlet<br><br>No request params!" + "</h1>");
    return;
    }

    out.println("<h1>" + "SAO Financial Reports Controller Servlet<br><br>Request Parameters:" + "</h1><br>");
    out.println("<table BORDER CAPTION=\"Request Parameters\"> <TR><TH>Name</TH><TH>Value</TH></TR>");
    Set entries = null;
    Map.Entry entry = null;
    Object key = null, value = null;
    entries = hmap.entrySet( );
    for( Iterator iter = entries.iterator( ) ; iter.hasNext( ) ; ) {
      entry = (Map.Entry)iter.next( );
      key = entry.getKey( );
      value = entry.getValue( );
      ctx.log( className + ": requestParam[" + key + "] = " + value);
      out.println("<TR><TD>" + escapeHtml(key) + "</TD><TD>" + escapeHtml(value) + "</TD></TR>");
    }
    out.println("</table><br>");
    hmap.clear( );
    hmap = null;

  }

  // Escapes client-supplied text before it is echoed into the HTML page.
  private static String escapeHtml(Object obj){
    // String.valueOf turns null into "null" instead of throwing. Each of the five special
    // characters becomes its entity, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;", and every
    // other character is copied as is.
    String text = String.valueOf(obj);
    StringBuffer buf = new StringBuffer(text.length());
    for( int i = 0 ; i < text.length() ; i++ ){
      char c = text.charAt(i);
      switch( c ){
        case '&':  buf.append("&amp;");  break;
        case '<':  buf.append("&lt;");   break;
        case '>':  buf.append("&gt;");   break;
        case '"':  buf.append("&quot;"); break;
        case '\'': buf.append("&#39;");  break;
        default:   buf.append(c);
      }
    }
    return buf.toString();
  }

}
