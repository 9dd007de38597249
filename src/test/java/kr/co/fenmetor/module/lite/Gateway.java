package kr.co.fenmetor.module.lite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpServer;

import pgweb.PgWebServer;

/**
 * One PGWEB stand-in for the test JVM, and FenmeTor homes made from the shipped home/fenmetor.properties.
 * FenmeTorLogUtil keeps one appender a day for the whole JVM, so every home logs to LOG_HOME.
 */
final class Gateway
{
	static final String MERCHANT_KEY = "stand-in-merchant-key";
	static final PgWebServer SERVER;
	static final String HOME;
	static final String LOG_HOME;

	static
	{
		try
		{
			// Port 0 lets the system pick a free port, and HOME is built from the port actually
			// bound.
			SERVER = new PgWebServer(0, MERCHANT_KEY);
			HOME = home("http://127.0.0.1:" + SERVER.port());
			LOG_HOME = HOME + "/log";
		}
		catch (IOException e)
		{
			// A static initializer cannot throw IOException, so a failure here makes every use of
			// Gateway in this JVM fail.
			throw new ExceptionInInitializerError(e);
		}
	}

	private Gateway()
	{
	}

	/** A FenmeTor home whose URLs point at url. */
	static String home(String url) throws IOException
	{
		Properties props = new Properties();
		// The path is relative, so tests must run from the project root.
		try (InputStream in = new FileInputStream("home/fenmetor.properties"))
		{
			props.load(in);
		}
		// Only the two URLs change; every other setting comes from the shipped file.
		props.setProperty("FENMETOR_URL", url);
		props.setProperty("MMS_URL", url);
		// Each call gets a fresh directory, so homes never share a properties file.
		File home = Files.createTempDirectory("fenmetor-home").toFile();
		try (OutputStream out = new FileOutputStream(new File(home, "fenmetor.properties")))
		{
			props.store(out, null);
		}
		return home.getPath();
	}

	/**
	 * A FenmeTor home whose server drops the connection on every page but a cancel page, which it
	 * answers with cancelStatus.
	 */
	static String droppingHome(final int cancelStatus) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().contains("cancel"))
			{
				byte[] reply = "ResultCode=2001|ResultMsg=cancelled".getBytes();
				exchange.sendResponseHeaders(cancelStatus, reply.length);
				exchange.getResponseBody().write(reply);
			}
			// Closing before sending headers drops the connection, so non-cancel pages get no
			// reply.
			exchange.close();
		});
		server.start();
		return home("http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * A log home under a plain file, which no log can be made in. The connectors' daily log is closed
	 * first, so that the next setFenmeTorHome opens it anew in its log home.
	 */
	static String unmakeableLogHome() throws IOException
	{
		// Remove before close, so no log event reaches a closed appender.
		Logger logger = Logger.getLogger("FenmeTor");
		Appender appender = logger.getAppender("FenmeTor");
		if (appender != null)
		{
			logger.removeAppender(appender);
			appender.close();
		}
		// The parent is a plain file, so no directory can be made under it.
		return File.createTempFile("fenmetor", ".file") + "/log";
	}

	/** A merchant page's request that holds only the given parameters. */
	static HttpServletRequest request(final Map<String, String[]> parameters)
	{
		// Every method but getParameterMap throws, including toString and hashCode, so any other
		// read of the request fails loudly.
		return (HttpServletRequest) Proxy.newProxyInstance(Gateway.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					if (method.getName().equals("getParameterMap"))
						return parameters;
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
