/*
 * Sends HTTPS requests through WebServer to a Jetty server that is started once for the class and
 * stopped after it, then checks the raw responses. The port named in the Host header decides
 * whether the Controller accepts a request: 443 passes, while the connector's real port gets the
 * insecure page. The certificate name picks which client keystore the request presents, so the
 * filter tests can send one with an e-mail address, one without, or none.
 */
package edu.mit.is.warehouse.financial.reports.sao.servlets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Requests through the front-end stand-in, the AuthenticationFilter, the Controller and Struts. */
public class WebRequestsTest
{
	private static Server server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = WebServer.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void controllerStartCommandForwardsWithTheUserReadBackFromTheDatabase() throws Exception
	{
		String page = WebServer.get(server, "/Controller?cmd=start&target=start.jsp", 443, "jdoe");
		assertTrue(page.startsWith("HTTP/1.1 200"));
		assertTrue(page.contains("Authenticated user of the session: JDOE"));
		assertTrue(page.contains("Authenticated user in the database: JDOE"));
		// A target inside WEB-INF must be refused with a message and not served, so none of the
		// descriptor's content may appear.
		page = WebServer.get(server, "/Controller?cmd=start&target=WEB-INF/web.xml", 443, "jdoe");
		assertTrue(page.contains("Target '/WEB-INF/web.xml' is not a page of the application!"));
		assertFalse(page.contains("<web-app"));
	}

	@Test
	public void controllerOnAnotherPortShowsTheInsecureConnectionPage() throws Exception
	{
		String page = WebServer.get(server, "/Controller?cmd=start&target=start.jsp", WebServer.port(server), "jdoe");
		assertTrue(page.contains("INSECURE connection!! Aborting."));
		assertFalse(page.contains("Authenticated user of the session"));
	}

	@Test
	public void filterTakesTheAuthenticatedUserFromTheCertificatesEmail() throws Exception
	{
		String page = WebServer.get(server, "/Controller", 443, "jdoe");
		assertTrue(page.contains("<TR><TD>SSL_CLIENT_S_DN_Email</TD><TD>jdoe@mit.edu</TD></TR>"));
		assertTrue(page.contains("<TR><TD>authenticated_user</TD><TD>JDOE</TD></TR>"));
	}

	@Test
	public void filterRefusesNoCertificateAndOneWithoutEmail() throws Exception
	{
		// While this flag file exists a request with no certificate still gets 200; it and its
		// folders are removed in finally, so later requests are checked again.
		File flag = new File("src/main/webapp/WEB-INF/classes/filters/.skipChecks");
		flag.getParentFile().mkdirs();
		flag.createNewFile();
		try
		{
			assertTrue(WebServer.get(server, "/start.do", 443, null).startsWith("HTTP/1.1 200"));
		}
		finally
		{
			flag.delete();
			flag.getParentFile().delete();
			flag.getParentFile().getParentFile().delete();
		}
		for (String certificate : new String[] { null, "noemail" })
		{
			String page = WebServer.get(server, "/start.do", 443, certificate);
			assertTrue(page.startsWith("HTTP/1.1 500"));
			// A missing certificate and one lacking an e-mail address both yield a 500 whose page
			// reports the user as null.
			assertTrue(page.contains("FATAL SECURITY ERROR: &apos;null&apos; is not valid user!"));
		}
	}

	@Test
	public void startActionForwardsToTheStartPage() throws Exception
	{
		String page = WebServer.get(server, "/start.do", 443, "jdoe");
		assertTrue(page.startsWith("HTTP/1.1 200"));
		assertTrue(page.contains("<h1>SAO Financial Reports</h1>"));
	}

	@Test
	public void sessionListenerLogsTheSessionAndItsAttributes() throws Exception
	{
		// LOG is shared by every request in the JVM, so only the part written after this mark
		// belongs to this request.
		int mark = WebServer.LOG.size();
		WebServer.get(server, "/Controller?cmd=start&target=start.jsp", 443, "jdoe");
		String log = WebServer.LOG.toString().substring(mark);
		assertTrue(log.contains("SESSIONLISTENER: [listeners.SessionListener] ==>sessionCreated('"));
		assertTrue(log.contains("', 'AUTHENTICATED_USER', 'JDOE')"));
		assertTrue(log.contains("', 'userbean', 'edu.mit.is.warehouse.financial.reports.sao.beans.UserBean@"));
	}
}
