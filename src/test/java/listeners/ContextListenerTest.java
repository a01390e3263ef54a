/*
 * Tests ContextListener in two settings. Started by hand on a bare servlet context, it must still
 * store, under the attribute pool, a pool that hands out read-only connections. Started by Jetty
 * through WebServer, it must also bind that pool in JNDI, log its checks and close the pool when
 * the server stops. The JNDI name is unbound after the first test so that its binding does not
 * carry over.
 */
package listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.dbcp.BasicDataSource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import edu.mit.is.warehouse.financial.reports.sao.beans.ConnectionBean;
import edu.mit.is.warehouse.financial.reports.sao.servlets.WebServer;

public class ContextListenerTest
{
	@Test
	public void startUpWithoutThePasswordFileStillBuildsThePool() throws Exception
	{
		ServletContext context = new ContextHandler.StaticContext();
		ContextListener listener = new ContextListener();
		listener.contextInitialized(new ServletContextEvent(context));
		try
		{
			assertTrue(((BasicDataSource) context.getAttribute("pool")).getConnection().isReadOnly());
		}
		finally
		{
			listener.contextDestroyed(new ServletContextEvent(context));
			// Unbinds the name the listener bound, so a later start can bind it again.
			new InitialContext().unbind("javax.servlet.jsp.jstl.sql.dataSource");
		}
	}

	@Test
	public void startUpBuildsTestsAndBindsThePoolAndShutDownClosesIt() throws Exception
	{
		Server server = WebServer.start();
		BasicDataSource pool = (BasicDataSource) ((WebAppContext) server.getHandler()).getServletContext().getAttribute("pool");
		assertSame(pool, new InitialContext().lookup("javax.servlet.jsp.jstl.sql.dataSource"));
		Connection c = new ConnectionBean().getReadOnlyConnection();
		assertTrue(c.isReadOnly());
		c.close();
		// Pool limits: up to 30 active connections, 1 idle, and a max wait of -1, which in DBCP
		// means waiting without limit.
		assertEquals(30, pool.getMaxActive());
		assertEquals(1, pool.getMaxIdle());
		assertEquals(-1, pool.getMaxWait());
		String log = WebServer.LOG.toString();
		assertTrue(log.contains("RETURNED result successfully!!"));
		assertTrue(log.contains("myoracle CONTEXT: ds = org.apache.commons.dbcp.BasicDataSource"));
		assertTrue(log.contains("CPDS = org.apache.commons.dbcp.BasicDataSource"));
		// Splitting on the marker gives three pieces, so the row line was logged exactly twice.
		assertEquals(3, log.split("==> Row #0: wwwuser ").length);

		server.stop();
		assertTrue(WebServer.LOG.toString().contains("contextDestroyed()"));
		try
		{
			// A closed BasicDataSource throws SQLException here; reaching fail means shutdown left
			// the pool open.
			pool.getConnection();
			fail("the pool is still open");
		}
		catch (SQLException closed)
		{
		}
	}
}
