/*
 * Exercises FenmeTorWebConnector against PgWebServer. Payments go to the page of their PayMethod
 * and carry a generated TID, and a cancel decrypts RefundData under the EncodeKey and sends its
 * fields. Bad hex is refused before sending, while an unreachable or refusing server leads to
 * net-cancel codes. An unmakeable log home gives JL02, and request parameters take their first
 * value. Each test sets the server's result code back to UNPAID afterwards.
 */
package kr.co.fenmetor.module.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import kr.co.fenmetor.crypt.NiceCryptoUtils;
import kr.co.fenmetor.module.lite.util.FenmeTorUtils;

import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Test;

import pgweb.PgWebServer;

public class FenmeTorWebConnectorTest
{
	/**
	 * 36 characters long; the refund test encrypts under its first 16 characters.
	 */
	private static final String ENCODE_KEY = "00112233445566778899aabbccddeeff0011";

	@After
	public void unpaid()
	{
		Gateway.SERVER.setResultCode(PgWebServer.UNPAID);
	}

	private static FenmeTorWebConnector connector(String home, String actionType, String payMethod)
	{
		FenmeTorWebConnector connector = new FenmeTorWebConnector();
		connector.setLogHome(Gateway.LOG_HOME);
		connector.setFenmeTorHome(home);
		connector.addRequestData("actionType", actionType);
		connector.addRequestData("PayMethod", payMethod);
		connector.addRequestData("MID", "fenmetor1m");
		connector.addRequestData("Moid", "order-1");
		connector.addRequestData("Amt", "0001000");
		connector.addRequestData("EncodeKey", ENCODE_KEY);
		connector.addRequestData("MallIP", "127.0.0.1");
		return connector;
	}

	@Test
	public void paymentGoesToThePageOfItsPayMethodWithAGeneratedTid()
	{
		FenmeTorWebConnector card = connector(Gateway.HOME, "PY0", "CARD");
		card.requestAction();
		PgWebServer.Received sent = Gateway.SERVER.last();
		assertEquals("/lite/payProcess.jsp", sent.path);
		assertTrue(sent.fields.get("TID"), sent.fields.get("TID").matches("fenmetor1m0101\\d{16}"));
		assertEquals(PgWebServer.UNPAID, card.getResultData("ResultCode"));
		assertEquals(sent.fields.get("TID"), card.getResultData("TID"));
		assertEquals("1000", card.getResultData("Amt"));
		// A request also writes the day's FenmeTor_yyyyMMdd.log under the log home.
		assertTrue(new File(Gateway.LOG_HOME, "FenmeTor_" + FenmeTorUtils.getDateString("yyyyMMdd") + ".log").isFile());

		// PayMethod BILL goes to billingProcess.jsp instead of payProcess.jsp.
		connector(Gateway.HOME, "PY0", "BILL").requestAction();
		assertEquals("/lite/billingProcess.jsp", Gateway.SERVER.last().path);
	}

	@Test
	public void cancelCarriesTheDecryptedRefundAccount() throws Exception
	{
		String refund = "RefundAcctNm=Hong|RefundAcctNo=110123456789|RefundBankCd=004";
		// The refund fields are encrypted with SEED/CBC/PKCS under the key's first 16 characters
		// and a fixed 16-byte vector, then sent hex-encoded; the connector must undo this and send
		// the fields separately.
		byte[] encrypted = NiceCryptoUtils.symEncrypt("SEED", "CBC", "PKCS", ENCODE_KEY.substring(0, 16).getBytes(),
				"1234567890123456".getBytes(), refund.getBytes());
		FenmeTorWebConnector cancel = connector(Gateway.HOME, "CL0", "CARD");
		cancel.addRequestData("TID", "fenmetor1m01012612121402020461");
		cancel.addRequestData("RefundData", Hex.encodeHexString(encrypted));
		cancel.requestAction();
		PgWebServer.Received sent = Gateway.SERVER.last();
		assertEquals("/lite/cancelProcess.jsp", sent.path);
		assertEquals("fenmetor1m01012612121402020461", sent.fields.get("TID"));
		assertEquals("Hong", sent.fields.get("RefundAcctNm"));
		assertEquals("110123456789", sent.fields.get("RefundAcctNo"));
		assertEquals("004", sent.fields.get("RefundBankCd"));

		int count = Gateway.SERVER.count();
		FenmeTorWebConnector bad = connector(Gateway.HOME, "CL0", "CARD");
		// RefundData that is not hex gives VL10, and the unchanged count shows nothing was sent.
		bad.addRequestData("RefundData", "not hex");
		bad.requestAction();
		assertEquals("VL10", bad.getResultData("ResultCode"));
		assertEquals(count, Gateway.SERVER.count());
	}

	@Test
	public void unreachableServerEndsInAFailedNetCancel() throws Exception
	{
		// Binding port 0 yields a free port; the socket is closed at once, so a connection there
		// is refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		FenmeTorWebConnector payment = connector(Gateway.home("http://127.0.0.1:" + closedPort), "PY0", "CARD");
		payment.requestAction();
		// With no server to reach, the payment ends in JL33, the same code as a refused net
		// cancel.
		assertEquals("JL33", payment.getResultData("ResultCode"));
	}

	@Test
	public void aNetCancelCountsOnlyWhenTheServerTakesIt() throws Exception
	{
		// With droppingHome(500), a complete payment ends in JL33.
		FenmeTorWebConnector refused = connector(Gateway.droppingHome(500), "PY0", "CARD");
		refused.requestAction();
		assertEquals("JL33", refused.getResultData("ResultCode"));

		// Built by hand without Moid or MallIP and run against droppingHome(200), this payment
		// must end in JL32 instead.
		FenmeTorWebConnector withoutMallIp = new FenmeTorWebConnector();
		withoutMallIp.setLogHome(Gateway.LOG_HOME);
		withoutMallIp.setFenmeTorHome(Gateway.droppingHome(200));
		withoutMallIp.addRequestData("actionType", "PY0");
		withoutMallIp.addRequestData("PayMethod", "CARD");
		withoutMallIp.addRequestData("MID", "fenmetor1m");
		withoutMallIp.addRequestData("Amt", "0001000");
		withoutMallIp.addRequestData("EncodeKey", ENCODE_KEY);
		withoutMallIp.requestAction();
		assertEquals("JL32", withoutMallIp.getResultData("ResultCode"));
	}

	@Test
	public void aLogHomeThatCannotBeMadeLeavesJL02() throws Exception
	{
		FenmeTorWebConnector cancel = new FenmeTorWebConnector();
		cancel.setLogHome(Gateway.unmakeableLogHome());
		cancel.setFenmeTorHome(Gateway.HOME);
		cancel.addRequestData("actionType", "CL0");
		cancel.addRequestData("EncodeKey", ENCODE_KEY);
		// Unlike the VL10 case this RefundData is hex, and the code expected here is JL02.
		cancel.addRequestData("RefundData", "00112233445566778899aabbccddeeff");
		cancel.requestAction();
		assertEquals("JL02", cancel.getResultData("ResultCode"));
	}

	@Test
	public void requestDataTakesTheFirstValueOfEachParameter()
	{
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		// MID has two values; the first, fenmetor2m, is sent, replacing the fenmetor1m added by
		// connector().
		parameters.put("MID", new String[] { "fenmetor2m", "other0000m" });
		parameters.put("Moid", new String[] { "order-2" });
		FenmeTorWebConnector payment = connector(Gateway.HOME, "PY0", "CARD");
		payment.setRequestData(Gateway.request(parameters));
		payment.requestAction();
		assertEquals("fenmetor2m", Gateway.SERVER.last().fields.get("MID"));
		// Moid taken from the parameters also comes back in the result data.
		assertEquals("order-2", payment.getResultData("Moid"));
	}
}
