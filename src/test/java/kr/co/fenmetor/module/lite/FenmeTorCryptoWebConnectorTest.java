/*
 * Drives FenmeTorCryptoWebConnector against PgWebServer with Gateway's home and log folders. A
 * missing MID, Moid or EdiDate is reported before anything is sent. Payments and cancels go to the
 * api pages and fill their results according to the code the server is set to. A wrong merchant
 * key, a refused net cancel and an unmakeable log home each give their own code. The @After sets
 * the server back to UNPAID, because setResultCode persists across tests.
 */
package kr.co.fenmetor.module.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import kr.co.fenmetor.module.lite.util.FenmeTorUtils;

import org.junit.After;
import org.junit.Test;

import pgweb.PgWebServer;

public class FenmeTorCryptoWebConnectorTest
{
	@After
	public void unpaid()
	{
		Gateway.SERVER.setResultCode(PgWebServer.UNPAID);
	}

	/**
	 * Builds a complete request; tests blank single fields afterwards through addRequestData,
	 * which replaces the earlier value.
	 */
	private static FenmeTorCryptoWebConnector connector(String actionType, String merchantKey)
	{
		FenmeTorCryptoWebConnector connector = new FenmeTorCryptoWebConnector();
		connector.setLogHome(Gateway.LOG_HOME);
		connector.setFenmeTorHome(Gateway.HOME);
		connector.addRequestData("actionType", actionType);
		connector.addRequestData("PayMethod", "CARD");
		connector.addRequestData("MID", "fenmetor1m");
		connector.addRequestData("Moid", "order-3");
		connector.addRequestData("EdiDate", "20261212120000");
		connector.addRequestData("Amt", "0001004");
		connector.addRequestData("MerchantKey", merchantKey);
		connector.addRequestData("CardNo", "9410123412341234");
		return connector;
	}

	@Test
	public void missingRequiredFieldsAreReportedInOrderAndNothingIsSent()
	{
		int count = Gateway.SERVER.count();
		// Pass i blanks fields i onward, so the first blank one decides the code: all three blank
		// gives VL20, only EdiDate blank gives VL22.
		String[][] cases = { { "MID", "VL20" }, { "Moid", "VL21" }, { "EdiDate", "VL22" } };
		for (int i = 0; i < cases.length; i++)
		{
			FenmeTorCryptoWebConnector connector = connector("PY0", Gateway.MERCHANT_KEY);
			for (int j = i; j < cases.length; j++)
				connector.addRequestData(cases[j][0], "");
			connector.requestAction();
			assertEquals(cases[i][1], connector.getResultData("ResultCode"));
		}
		// The server's count is unchanged, so none of the three requests was sent.
		assertEquals(count, Gateway.SERVER.count());
	}

	@Test
	public void paymentReadsDataOnlyOnSuccess() throws Exception
	{
		FenmeTorCryptoWebConnector unpaid = connector("PY0", Gateway.MERCHANT_KEY);
		unpaid.requestAction();
		assertEquals("/api/payProcessAPI.jsp", Gateway.SERVER.last().path);
		assertEquals(PgWebServer.UNPAID, unpaid.getResultData("ResultCode"));
		assertEquals("fenmetor1m", unpaid.getResultData("MID"));
		// Under UNPAID the reply's MID is read, but TID stays empty.
		assertEquals("", unpaid.getResultData("TID"));

		Gateway.SERVER.setResultCode("3001");
		FenmeTorCryptoWebConnector paid = connector("PY0", Gateway.MERCHANT_KEY);
		paid.requestAction();
		assertEquals("3001", paid.getResultData("ResultCode"));
		assertEquals("1004", paid.getResultData("Amt"));
		// With 3001 the payment data is read, including Amt without its zero padding and a
		// generated TID.
		assertTrue(paid.getResultData("TID").matches("fenmetor1m0101\\d{16}"));
		File log = new File(Gateway.LOG_HOME, "FenmeTor_" + FenmeTorUtils.getDateString("yyyyMMdd") + ".log");
		// No Request Data line in the day's log may contain the card number.
		assertFalse(new String(Files.readAllBytes(log.toPath())).matches("(?s).*Request Data=[^\n]*9410123412341234.*"));
	}

	@Test
	public void cancelReadsDataOn2001()
	{
		// The server is set to 2001, the code under which the cancel's data is expected in the
		// results.
		Gateway.SERVER.setResultCode("2001");
		FenmeTorCryptoWebConnector cancel = connector("CL0", Gateway.MERCHANT_KEY);
		cancel.addRequestData("TID", "fenmetor1m01012612121402020461");
		cancel.addRequestData("CancelAmt", "1004");
		cancel.requestAction();
		assertEquals("/api/cancelProcessAPI.jsp", Gateway.SERVER.last().path);
		assertEquals("2001", cancel.getResultData("ResultCode"));
		assertEquals("fenmetor1m01012612121402020461", cancel.getResultData("TID"));
		assertEquals("1004", cancel.getResultData("CancelAmt"));
	}

	@Test
	public void anotherMerchantKeyIsRefusedByTheServer()
	{
		FenmeTorCryptoWebConnector connector = connector("PY0", "not-the-merchant-key");
		connector.requestAction();
		assertEquals("JL34", connector.getResultData("ResultCode"));
	}

	@Test
	public void aNetCancelTheServerRefusesIsJL33() throws Exception
	{
		FenmeTorCryptoWebConnector connector = connector("PY0", Gateway.MERCHANT_KEY);
		// The home is swapped for Gateway.droppingHome(500), and the payment is then expected to
		// end in JL33.
		connector.setFenmeTorHome(Gateway.droppingHome(500));
		connector.requestAction();
		assertEquals("JL33", connector.getResultData("ResultCode"));
	}

	@Test
	public void aLogHomeThatCannotBeMadeLeavesJL02() throws Exception
	{
		FenmeTorCryptoWebConnector connector = new FenmeTorCryptoWebConnector();
		// With no request data at all, an unmakeable log home must give JL02 rather than a
		// missing-field code such as VL20.
		connector.setLogHome(Gateway.unmakeableLogHome());
		connector.setFenmeTorHome(Gateway.HOME);
		connector.requestAction();
		assertEquals("JL02", connector.getResultData("ResultCode"));
	}
}
