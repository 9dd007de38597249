/*
 * Runs FenmeTorAppConnector against PgWebServer through Gateway.SERVER. A card payment built from
 * a request map must send the card number without printing it to System.out. It must also generate
 * a TID and copy it into the results. A second test shows that request data gives a TID to a
 * payment but leaves a cancel's TID as given.
 */
package kr.co.fenmetor.module.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pgweb.PgWebServer;

/**
 * The connector's address is fixed; as a host may, the test routes commons-httpclient's https to the stand-in.
 */
public class FenmeTorAppConnectorTest
{
	/**
	 * Every socket commons-httpclient opens for https goes to Gateway.SERVER's loopback port,
	 * whatever host and port were asked for.
	 */
	@Before
	public void routeHttpsToTheStandIn()
	{
		ProtocolSocketFactory toStandIn = new ProtocolSocketFactory()
		{
			public Socket createSocket(String host, int port) throws java.io.IOException
			{
				return new Socket(InetAddress.getLoopbackAddress(), Gateway.SERVER.port());
			}

			// The other overloads ignore local address and params and delegate, so all three
			// connect the same way.
			public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws java.io.IOException
			{
				return createSocket(host, port);
			}

			public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
					throws java.io.IOException
			{
				return createSocket(host, port);
			}
		};
		// Registering under https replaces the process-wide protocol, so restoreHttps has to undo
		// it after each test.
		Protocol.registerProtocol("https", new Protocol("https", toStandIn, 443));
	}

	@After
	public void restoreHttps()
	{
		Protocol.unregisterProtocol("https");
	}

	@Test
	public void paymentFromARequestMapGetsATidAndTheParsedReply()
	{
		HashMap<String, String> request = new HashMap<String, String>();
		request.put("actionType", "PY0");
		request.put("PayMethod", "CARD");
		request.put("MID", "fenmetor1m");
		// Amt is sent zero-padded; the result's Amt is expected back as 1004 without leading
		// zeros.
		request.put("Amt", "0001004");
		request.put("CardNo", "9410123412341234");
		FenmeTorAppConnector app = new FenmeTorAppConnector();
		app.setRequestMap(request);
		// System.out is captured around the one call and restored in finally, so the check below
		// sees only that call's printing.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			app.requestAction();
		}
		finally
		{
			System.setOut(out);
		}
		assertFalse(printed.toString().contains("9410123412341234"));
		PgWebServer.Received sent = Gateway.SERVER.last();
		assertEquals("9410123412341234", sent.fields.get("CardNo"));
		assertEquals("/lite/payProcess.jsp", sent.path);
		// The pattern ties the TID to the MID: fenmetor1m, then 0101, then 16 digits.
		assertTrue(sent.fields.get("TID"), sent.fields.get("TID").matches("fenmetor1m0101\\d{16}"));
		assertEquals(PgWebServer.UNPAID, app.getResultData("ResultCode"));
		assertEquals(sent.fields.get("TID"), app.getResultData("TID"));
		assertEquals("1004", app.getResultData("Amt"));
	}

	@Test
	public void requestDataGivesATidToAPaymentOnly()
	{
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		parameters.put("actionType", new String[] { "PY0" });
		parameters.put("PayMethod", new String[] { "CARD" });
		parameters.put("MID", new String[] { "fenmetor1m" });
		HashMap<String, String> request = new HashMap<String, String>();
		FenmeTorAppConnector payment = new FenmeTorAppConnector();
		payment.setRequestMap(request);
		// Gateway.request wraps the parameters; setRequestData must write a generated TID into the
		// map given earlier by setRequestMap.
		payment.setRequestData(Gateway.request(parameters));
		assertTrue(request.get("TID"), request.get("TID").matches("fenmetor1m0101\\d{16}"));

		// For a cancel, the TID given in the parameters is sent unchanged to cancelProcess.jsp.
		parameters.put("actionType", new String[] { "CL0" });
		parameters.put("TID", new String[] { "fenmetor1m01012612121402020461" });
		FenmeTorAppConnector cancel = new FenmeTorAppConnector();
		cancel.setRequestData(Gateway.request(parameters));
		cancel.requestAction();
		assertEquals("/lite/cancelProcess.jsp", Gateway.SERVER.last().path);
		assertEquals("fenmetor1m01012612121402020461", Gateway.SERVER.last().fields.get("TID"));
	}
}
