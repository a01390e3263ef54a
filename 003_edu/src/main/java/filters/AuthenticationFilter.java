package filters;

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
import javax.servlet.http.HttpSession;

public final class AuthenticationFilter implements Filter {

	private static final String LINE_SEPARATOR =
			System.getProperty("line.separator", "\r\n\r\n");
	
	private String	attribute = null;
	
	private FilterConfig filterConfig = null;
	
	private boolean verbose = false;
	
	/**
     * Destroy method for this filter
     */
	public void destroy() {
		
		if(verbose) {
			ServletContext app = filterConfig.getServletContext();
			app.log(this.getClass().getName() + ": ENTERING destroy()");
		}		

		attribute = null;
		filterConfig = null;
		
	}

	/**
     * Process the specified request and response sent to a servlet or a JSP page.
     * For a new session, the session attribute "authenticated_user" is set from
     * the user part of the SSL client e-mail address.
     *
     * @param request The servlet request we are processing
     * @param response The servlet response we are generating
     * @param chain The filter chain we are processing
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet error occurs
     */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {
			
		ServletContext app = filterConfig.getServletContext();

		if(verbose) {			
			app.log(this.getClass().getName() + ": ENTERING doFilter(" + request + ", " + response +
				", " + chain + ")");
		}
		
		app.log("BEFORE: request[SSL_CLIENT_S_DN_Email] = " + request.getAttribute("SSL_CLIENT_S_DN_Email"));
		
		app.log("Invoking dumpRequestAttributes(request);");
		dumpRequestAttributes(request);

		getRemoteInfo(request);
		
		app.log("AFTER: request[SSL_CLIENT_S_DN_Email] = " + request.getAttribute("SSL_CLIENT_S_DN_Email"));
		
		// get a session - creates one if not present
		app.log("Creating or reusing session . .  .");
		HttpServletRequest req = (HttpServletRequest) request;
		HttpSession session = req.getSession();
		app.log("Created or reused session => " + session);
		
		// set session variable for this session
		if(session != null && session.isNew()) {
			int index = 0;
			app.log("session.isNew(): Setting session attribute!");
			
			String authenticated_user =
				(String) request.getAttribute("SSL_CLIENT_S_DN_Email");
			
			if(authenticated_user == null || authenticated_user.length() <= 0 || 
				(index = authenticated_user.indexOf("@")) <= 0) {
				String err = "FATAL SECURITY ERROR: '" + authenticated_user + "' is not valid user!";
				app.log(err);
				return;
			}
		
			// now process this authenticated user
			String userName = authenticated_user.substring(0, index);
			app.log("Setting session variable authenticated_user to '" + userName + "'");
			session.setAttribute("authenticated_user", userName);
			app.log("Finally, session variable authenticated_user is '" + session.getAttribute("authenticated_user")); 
		}
		
		app.log("MISC: request[[SSL_CLIENT_S_DN_Email]] = " + request.getAttribute("SSL_CLIENT_S_DN_Email"));
		
		app.log("MISC: request[[SSL_CLIENT_S_DN_Email]] = " + request.getAttribute("SSL_CLIENT_S_DN_Email"));

		// Store ourselves as a request attribute (if requested)
		if(attribute != null)
			request.setAttribute(attribute, this);
		
		app.log(this.getClass().getName() + ": EXITING doFilter(" + request + ", " + response +
				", " + chain + ") => (chaining to next filter) ");
		
		// call the next filter in the chain (if any)
		chain.doFilter(request, response);
	}
	
	/**
     * Init method for this filter
     */
	public void init(FilterConfig filterConfig) throws ServletException {		
		
		this.filterConfig = filterConfig;
		
		ServletContext app = filterConfig.getServletContext();

		app.log(this.getClass().getName() + ": ENTERING init(" + filterConfig + ")");

		attribute = filterConfig.getInitParameter("attribute");
	}
	  
	/**
     * Return a String representation of this object.
     */
    public String toString() {

    	if (filterConfig == null)
    		return ("InvokerFilter()");
        StringBuffer sb = new StringBuffer("InvokerFilter(");
        sb.append(filterConfig);
        sb.append(")");
        return (sb.toString());
    }
    
    /**
     * Log remote address, host and authentication details of the request
     * into the servlet context log file.
     * @param request
     */
    private void getRemoteInfo(ServletRequest request) {
    	
    	ServletContext app = filterConfig.getServletContext();
    	
		app.log(LINE_SEPARATOR);
		app.log(LINE_SEPARATOR);
		app.log("####################REQUEST REMOTE INFO #####################");		
		app.log("Request is " + (request.isSecure() ? "" : " not ") + "secure");
		app.log("Remote addr = "+ request.getRemoteAddr());
		app.log("Remote host = "+ request.getRemoteHost());
		
		if(request instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest) request;
			app.log("Received an HttpServletRequest!");
			app.log("Auth Type = " + req.getAuthType());
			app.log("Remote user = " + req.getRemoteUser());
		}
		app.log("#############################################################");
    	
    }
    
    /**
     * Retrieve and dump Request attributes into the servlet context log file
     * for diagnostic purposes.
     * @param request
     */
    private void dumpRequestAttributes(ServletRequest request) {
    	
    	ServletContext app = filterConfig.getServletContext();
    	
		app.log(LINE_SEPARATOR);
		app.log(LINE_SEPARATOR);
		app.log("####################REQUEST ATTRIBUTES#####################");		
		Enumeration e = request.getAttributeNames();
		while(e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) request.getAttribute(key);
			app.log(this.getClass().getName() + ": REQUEST[" + key + "] = '" + value + "'");
		}
		app.log("###########################################################");
		app.log(LINE_SEPARATOR);
		app.log(LINE_SEPARATOR);
    	
    }
}
