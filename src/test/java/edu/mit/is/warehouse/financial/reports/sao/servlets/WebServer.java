/*
 * Starts the application's web app in Jetty for tests and sends it HTTPS requests. A static block
 * tees System.err into LOG before any server starts, so tests can search everything logged. start
 * reads the connector setup from an XML file with both ports set to 0, so the system picks free
 * ones, then builds the web app from src/main/webapp with its env file and annotation scanning.
 * get opens a fresh TLS socket to the first connector for each request and returns the whole
 * response as text.
 */
package edu.mit.is.warehouse.financial.reports.sao.servlets;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.eclipse.jetty.xml.XmlConfiguration;

/**
 * The web application in Jetty as the README's run starts it (stubs/jetty-https.xml on free ports,
 * stubs/jetty-env.xml, web.xml), with the warehouse stand-in and stubs/certs.sh's certificates.
 */
public final class WebServer
{
	/**
	 * Store password shared by the trust store and every client key store, and also used for the
	 * keys themselves.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();

	/** Everything printed on System.err, where Jetty and the servlet context log. */
	public static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

	static
	{
		final PrintStream err = System.err;
		// Each byte goes both to LOG and to the original stream, so output still reaches the
		// console; the PrintStream flushes automatically.
		System.setErr(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				LOG.write(b);
				err.write(b);
			}

			public void write(byte[] b, int off, int len)
			{
				LOG.write(b, off, len);
				err.write(b, off, len);
			}
		}, true));
	}

	public static Server start() throws Exception
	{
		Server server = new Server();
		XmlConfiguration https = new XmlConfiguration(Resource.newResource("stubs/jetty-https.xml"));
		// Port 0 lets the system choose a free port; port() reads the bound one back after start.
		https.getProperties().put("sao.https.port", "0");
		https.getProperties().put("sao.other.port", "0");
		https.configure(server);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the web app use the test class path's copies of shared
		// classes, so it shares their static state with the tests.
		webapp.setParentLoaderPriority(true);
		EnvConfiguration env = new EnvConfiguration();
		env.setJettyEnvXml(Resource.newResource("stubs/jetty-env.xml").getURI().toURL());
		// This list replaces Jetty's default configurations, so only these steps run: WEB-INF,
		// web.xml, the env file, the JNDI setup and annotation scanning.
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(), env,
			new PlusConfiguration(), new AnnotationConfiguration() });
		server.setHandler(webapp);
		server.start();
		return server;
	}

	/**
	 * The raw response to a GET of path over HTTPS, with the client certificate of stubs/certs
	 * named (or none), to the server's port, addressed to hostPort in the Host header.
	 */
	public static String get(Server server, String path, int hostPort, String certificate) throws Exception
	{
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(new FileInputStream("stubs/certs/truststore.p12"), PASSWORD);
		TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trusted.init(trust);
		KeyManager[] keys = null;
		if (certificate != null)
		{
			KeyStore key = KeyStore.getInstance("PKCS12");
			key.load(new FileInputStream("stubs/certs/" + certificate + ".p12"), PASSWORD);
			KeyManagerFactory keyed = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyed.init(key, PASSWORD);
			keys = keyed.getKeyManagers();
		}
		SSLContext tls = SSLContext.getInstance("TLS");
		// A null key manager array sends no client certificate; the trust managers let the client
		// accept the server's certificate, and the null random source selects the default.
		tls.init(keys, trusted.getTrustManagers(), null);
		try (Socket socket = tls.getSocketFactory().createSocket("localhost", port(server)))
		{
			// Host carries hostPort rather than the real port, so a request can appear to arrive
			// on 443; Connection: close makes the server end the stream, letting readAllBytes
			// return.
			socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost:" + hostPort
				+ "\r\nConnection: close\r\n\r\n").getBytes());
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	public static int port(Server server)
	{
		// Returns the port actually bound by the first connector, the one that get connects to.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
