/*
 * Example: plays the merchant page's part (what a JSP or servlet does) and no more.
 * It sends a card payment through FenmeTorWebConnector, then cancels it with the TID it got back.
 * Start the PGWEB stand-in first (see README); the argument is the FenmeTor home (default: home).
 */
import kr.co.fenmetor.module.lite.FenmeTorWebConnector;

public class MerchantExample
{
	public static void main(String[] args)
	{
		// The FenmeTor home defaults to the relative path "home", so it resolves against the
		// working directory.
		String home = args.length > 0 ? args[0] : "home";

		FenmeTorWebConnector payment = new FenmeTorWebConnector();
		payment.setFenmeTorHome(home);
		payment.addRequestData("actionType", "PY0");
		payment.addRequestData("PayMethod", "CARD");
		payment.addRequestData("MID", "fenmetor1m");
		payment.addRequestData("Moid", "order-0001");
		payment.addRequestData("Amt", "1004");
		payment.addRequestData("GoodsName", "example goods");
		payment.addRequestData("EncodeKey", "00112233445566778899aabbccddeeff");
		payment.addRequestData("MallIP", "127.0.0.1");
		payment.requestAction();
		print("payment", payment);

		FenmeTorWebConnector cancel = new FenmeTorWebConnector();
		cancel.setFenmeTorHome(home);
		cancel.addRequestData("actionType", "CL0");
		cancel.addRequestData("MID", "fenmetor1m");
		// The cancel names the payment by the TID its reply carried, so the payment must have run
		// first.
		cancel.addRequestData("TID", payment.getResultData("TID"));
		// The cancel amount equals the Amt paid above.
		cancel.addRequestData("CancelAmt", "1004");
		cancel.addRequestData("EncodeKey", "00112233445566778899aabbccddeeff");
		cancel.requestAction();
		print("cancel", cancel);

		// This is static and called once, after both connectors have finished.
		FenmeTorWebConnector.releaseConnection();
	}

	private static void print(String what, FenmeTorWebConnector connector)
	{
		System.out.println(what + ": ResultCode=" + connector.getResultData("ResultCode") + " ResultMsg="
				+ connector.getResultData("ResultMsg") + " TID=" + connector.getResultData("TID") + " Amt="
				+ connector.getResultData("Amt"));
	}
}
