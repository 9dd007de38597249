/*
 * Sends FenmeTorPharmSalesConnector requests carrying only actionType and MID and checks which
 * page each actionType reaches on PgWebServer, e.g. REG goes to /pharm/inf/reg.jsp and SALES_DEL
 * to /pharm/inf/sales_del.jsp, with MID echoed in the results.
 */
package kr.co.fenmetor.module.lite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pgweb.PgWebServer;

public class FenmeTorPharmSalesConnectorTest
{
	private static FenmeTorPharmSalesConnector send(String actionType)
	{
		FenmeTorPharmSalesConnector pharm = new FenmeTorPharmSalesConnector();
		pharm.setLogHome(Gateway.LOG_HOME);
		pharm.setFenmeTorHome(Gateway.HOME);
		pharm.addRequestData("actionType", actionType);
		pharm.addRequestData("MID", "fenmetor1m");
		pharm.requestAction();
		return pharm;
	}

	@Test
	public void pharmacyRequestsGoToTheirPagesUnderMmsUrl()
	{
		FenmeTorPharmSalesConnector reg = send("REG");
		assertEquals("/pharm/inf/reg.jsp", Gateway.SERVER.last().path);
		// The result code is the server's default, UNPAID.
		assertEquals(PgWebServer.UNPAID, reg.getResultData("ResultCode"));
		assertEquals("fenmetor1m", reg.getResultData("MID"));

		send("SALES_DEL");
		assertEquals("/pharm/inf/sales_del.jsp", Gateway.SERVER.last().path);
	}
}
