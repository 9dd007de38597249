/*
 * STAND-IN, not the real service: a plain replacement for the payment gateway's web server
 * ("PGWEB") that the connectors of kr.co.fenmetor.module.lite post to, so that they can run here.
 * It answers unpaid: its ResultCode is one that no connector reads as success, and only a test's
 * own call to setResultCode changes it. It uses the JDK alone and listens on 127.0.0.1 only.
 *
 *   java stubs/pgweb/PgWebServer.java PORT MERCHANT_KEY
 */
package pgweb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PgWebServer implements HttpHandler
{
	/** The stand-in's own code: none of 0000, 2001, 3001, 4000, 4100, A000, so never a success. */
	public static final String UNPAID = "9999";

	private static final String CHARSET = "EUC-KR";

	/** One request as it arrived: the page called and the form fields sent. */
	public static final class Received
	{
		public final String path;
		public final Map<String, String> fields;

		Received(String path, Map<String, String> fields)
		{
			this.path = path;
			this.fields = fields;
		}
	}

	private final HttpServer server;
	private final byte[] aesKey;
	private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	private volatile String resultCode = UNPAID;

	public PgWebServer(int port, String merchantKey) throws IOException
	{
		aesKey = Arrays.copyOf(merchantKey.getBytes(), 16);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException
	{
		PgWebServer server = new PgWebServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("PGWEB stand-in listening on 127.0.0.1:" + server.port());
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	/** For tests only: the code given in place of the unpaid one. */
	public void setResultCode(String resultCode)
	{
		this.resultCode = resultCode;
	}

	/** The most recent request, or null. */
	public Received last()
	{
		synchronized (received)
		{
			return received.isEmpty() ? null : received.get(received.size() - 1);
		}
	}

	public int count()
	{
		return received.size();
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : new String(readAll(exchange.getRequestBody()), "ISO-8859-1").split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), CHARSET), URLDecoder.decode(pair.substring(eq + 1), CHARSET));
		}
		received.add(new Received(path, fields));

		String code = resultCode;
		String message = UNPAID.equals(code) ? "unpaid (PGWEB stand-in)" : "PGWEB stand-in";
		int status = 200;
		String reply;
		if (path.endsWith("/api/payProcessAPI.jsp") || path.endsWith("/api/cancelProcessAPI.jsp"))
		{
			try
			{
				String json = new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(fields.get("Data"))), CHARSET);
				if (!json.startsWith("{") || !json.endsWith("}"))
					throw new IllegalArgumentException("Data is not JSON");
				reply = "{" + json("ResultCode", code) + "," + json("ResultMsg", message) + "," + json("MID", fields.get("MID"))
						+ "," + json("Moid", fields.get("Moid")) + "," + json("EdiDate", fields.get("EdiDate")) + ","
						+ json("Data", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, json.getBytes(CHARSET)))) + "}";
			}
			catch (Exception e)
			{
				status = 400;
				reply = "Data does not decrypt under the merchant key";
			}
		}
		else
		{
			StringBuilder sb = new StringBuilder("ResultCode=" + code + "|ResultMsg=" + message);
			for (String key : new String[] { "TID", "MID", "Moid", "Amt" })
				if (fields.containsKey(key))
					sb.append('|').append(key).append('=').append(fields.get(key));
			reply = sb.toString();
		}
		byte[] bytes = reply.getBytes(CHARSET);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + CHARSET);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private byte[] aes(int mode, byte[] input) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
		return cipher.doFinal(input);
	}

	private static String json(String key, String value)
	{
		String text = value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
		return "\"" + key + "\":\"" + text + "\"";
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
