package filters;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Filter that sets an upper-cased "authenticated_user" request attribute from the part before "@"
 * of the SSL_CLIENT_S_DN_Email request attribute, and rejects the request when that value is
 * absent or has no name before the "@".
 */
public final class AuthenticationFilter implements Filter {

    // ----------------------------------------- Class/Instance Variable
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n\r\n");

    /**
     * The servlet context, used for logging
     */
    private ServletContext app = null;

    /**
     * Our class name
     */
    private String className = getClass().getName();
    /**
     * The request attribute to which we should set ourselves
     */
    private String attribute = null;
    /**
     * The filter configuration object we are associated with. If this value is null, this filter instance has not yet been initialized
     */
    private FilterConfig filterConfig = null;
    // For debugging purposes only
    private boolean verbose = false;

    // ----------------------------------------------------------- Methods

    /**
     * Take this filter out of service
     */
    public void destroy() {
        if (verbose)
            app.log(className + ": ENTERING destroy()");
        this.attribute = null;
        this.filterConfig = null;
    }

    /**
     * Time to filter this request
     *
     * @param request The servlet request we are processing
     * @param result The servlet response we are creating
     * @param chain The filter chain we are processing
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet error occurs
     */
    public void doFilter(ServletRequest
                         request, ServletResponse result,
                         FilterChain chain) throws IOException, ServletException {
        // verbose starts false and this class never changes it, so this entry message and the one
        // in destroy() are not written.
        if (verbose)
            app.log(className + ": ENTERING doFilter(" + request + ", " + result + ", " + chain + ")");
        // Mark the request as filtered
        request.setAttribute("TEST_ONLY_FILTERED!!", "true");
        app.log(className + ": Set request Attribute 'TEST_ONLY_FILTERED!!' to " + request.getAttribute("TEST_ONLY_FILTERED!!"));
        // Make a bogus attribute 'TEST_ONLY_JUNK!!'
        request.setAttribute("TEST_ONLY_JUNK!!", new Integer(Integer.MAX_VALUE));
        app.log(className + ": Set request Attribute 'TEST_ONLY_JUNK!!' to " + request.getAttribute("TEST_ONLY_JUNK!!"));
        // Skipped for this request only: the next request is checked again
        boolean doChecks = !skipChecks(request);
        if (!doChecks) {
            app.log(className + ": doChecks: Client checks skipped . . .");
            // always call doChain() before exiting!
            app.log(className + ": EXITING doFilter(" + request + ", " + result + ", " + chain + ") => (chaining to next filter) ");
            chain.doFilter(request, result);
            return;
        }

        app.log(className + ": BEFORE: doChecks = " + doChecks + ", request[SSL_CLIENT_S_DN_Email] = " + request.getAttribute("SSL_CLIENT_S_DN_Email"));

        // Log the current values of the request attributes
        app.log(className + ": Invoking dumpRequestAttributes(request);");
        dumpRequestAttributes(request);

        // getRemoteInfo only logs and sets nothing, so the BEFORE and AFTER values of
        // SSL_CLIENT_S_DN_Email are the same.
        getRemoteInfo(request);
        app.log(className + ": AFTER: request[SSL_CLIENT_S_DN_Email] = " + request.getAttribute("SSL_CLIENT_S_DN_Email"));
        int atSign = 0;

        String s = (String)request.getAttribute("SSL_CLIENT_S_DN_Email");
        // atSign is assigned only after the null and length tests pass. "> 0" needs at least one
        // character before "@", so "@host" and values with no "@" are both rejected.
        if (s != null && s.length() > 0 && (atSign = s.indexOf("@")) > 0) {
            // Grab the username (uppercase!) of the user and set it as the session var
            s = s.toUpperCase();
            s = s.substring(0, atSign);
            app.log(className + ": Setting session variable authenticated_user to " + "'" + s + "'");
            // This is a request attribute, so it lasts only for this request; skipChecks sees it
            // if the same request passes through this filter again.
            request.setAttribute("authenticated_user", s);
            app.log(className + ": Finally, session variable authenticated_user is '" + request.getAttribute("authenticated_user"));
            app.log(className + ": MISC: request[[SSL_CLIENT_S_DN_Email]] = " + request.getAttribute("SSL_CLIENT_S_DN_Email"));
        } else {
            s = "FATAL SECURITY ERROR: '" + s + "' is not valid user!";
            app.log(className + ": " + s);
            // Throwing here skips chain.doFilter, so the request never reaches later filters or
            // the servlet.
            throw new ServletException(s);
        }
        // attribute comes from the optional "attribute" init parameter; when it is given, the
        // filter exposes itself to later components under that name.
        if ((attribute != null)) {
            request.setAttribute(attribute, this);
        }
        // always call doChain() before exiting!
        app.log(className + ": EXITING doFilter(" + request + ", " + result + ", " + chain + ") => (chaining to next filter) ");
        chain.doFilter(request, result);
    }

    /**
     * Place this filter into service
     *
     * @param filterConfig The filter configuration object
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        // doFilter and the private helpers call app without a null check, so they depend on init
        // having run first.
        this.app = filterConfig.getServletContext();
        app.log(className + ": ENTERING init(" + filterConfig + ")");
        this.attribute = filterConfig.getInitParameter("attribute");
    }

    /**
     * String information about this filter
     */
    public String toString() {
        // A null filterConfig means init has not run yet or destroy has already cleared it.
        if (filterConfig == null)
            return ("AuthenticationFilter()");
        StringBuffer sb = new StringBuffer("AuthenticationFilter(");
        sb.append(this.filterConfig);
        sb.append(")");
        return (sb.toString());
    }


    // ---------------------------------------------------- private methods
    private void getRemoteInfo(ServletRequest req) {
        app.log(LINE_SEPARATOR);
        app.log(LINE_SEPARATOR);
        app.log("####################REQUEST REMOTE INFO #####################");
        app.log(className + ": Request is " + (req.isSecure() ? "" : " not ") + "secure");
        app.log(className + ": Remote addr = " + req.getRemoteAddr());
        app.log(className + ": Remote host = " + req.getRemoteHost());
        if (req instanceof HttpServletRequest) {
            HttpServletRequest hreq = (HttpServletRequest)req;
            app.log(className + ": Received an HttpServletRequest!");
            // If you want to check whether "req" is authenticated
            // use login and change in web.xml the <login-config> element
            app.log(className + ": Auth Type = " + hreq.getAuthType());
            app.log(className + ": Remote user = " + hreq.getRemoteUser());
        }
        app.log("#############################################################");
    }

    /**
     * Skip further checking once an "authenticated_user" request attribute is available,
     * or when a "flag" file named .skipChecks exists under /WEB-INF/classes/filters
     * 
     * @param req The servlet request we are processing
     * 
     */
    private boolean skipChecks(ServletRequest req) {
        boolean alreadySet = req.getAttribute("authenticated_user") != null;
        // getRealPath returns null when the web application is not available as files on disk;
        // that case counts as "no flag file".
        String file = app.getRealPath("/WEB-INF/classes/filters/.skipChecks");
        app.log("realPath('/WEB-INF/classes/filters/.skipChecks') = " + file);
        boolean fileExists = file != null && (new File(file)).exists();
        boolean result = alreadySet || fileExists;
        app.log(className + ": AuthenticationFilter.skipChecks() : alreadySet = " + alreadySet + ", fileExists = " + fileExists + ", result = " + result);
        return result;
    }

    /**
     * Log all attribute names and correspnding values for ServletRequest
     * 
     * @param request The servlet request we are processing
     * 
     */
    private void dumpRequestAttributes(ServletRequest request) {
        String name;
        Object value;
        app.log(LINE_SEPARATOR);
        app.log(LINE_SEPARATOR);
        app.log("####################REQUEST ATTRIBUTES#####################");
        for (Enumeration e = request.getAttributeNames(); e.hasMoreElements();) {
            name = (String)e.nextElement();
            value = request.getAttribute(name);
            app.log(className + ": REQUEST[" + name + "] = " + "'" + value + "'");
        }
        app.log("###########################################################");
        app.log(LINE_SEPARATOR);
        app.log(LINE_SEPARATOR);
    }

}
