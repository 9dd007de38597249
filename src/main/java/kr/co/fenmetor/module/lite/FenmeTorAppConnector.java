/*
 * Sends one request built from a servlet request or a caller's map to a remote payment web server,
 * and collects the server's pipe-delimited reply into a result map. Callers fill requestData
 * through setRequestData, setRequestMap or addRequestData, call requestAction once, then read
 * values with getResultData. requestAction runs its stages in order, and the shared isOk flag
 * gates them: choose the endpoint URL, build the encoded request text (which also refreshes the
 * TID), POST the map fields, parse the reply, then log the outcome. The first stage that fails
 * writes a JL result code and skips the rest. If the POST throws, the same request fields are
 * posted again to the cancel endpoint as a network cancel.
 */
package kr.co.fenmetor.module.lite;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import kr.co.fenmetor.module.lite.util.FenmeTorUtils;
import kr.co.fenmetor.module.lite.util.WebParamsCrypto;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class FenmeTorAppConnector {
	/**
	 * Starts as the base host. setActionType replaces it with the base host plus an endpoint path,
	 * and the network-cancel branch replaces it with cancelUrl, so each instance serves a single
	 * requestAction call.
	 */
	private String serviceUrl;
	/**
	 * Outgoing fields, all held as Strings, because makeRequestText and makeParam cast every value
	 * to String. requestAction also writes ErrorMsg, TID and the cancel fields into this map.
	 */
	private HashMap requestData;
	/**
	 * Holds the JL codes written by this class together with every key=value pair from the server
	 * reply. getResultData reads only from here.
	 */
	private HashMap resultData;
	/**
	 * Once false, requestAction skips every remaining stage, and nothing sets it back to true.
	 */
	private boolean isOk = true;
	private String pid;
	/**
	 * Set by setActionType from the base host before any path is added. Only the network-cancel
	 * branch reads it, and that branch is reached only after setActionType succeeded, so it is set
	 * there.
	 */
	private String cancelUrl;
	
	private String logHome;
	/**
	 * Scratch buffer for log lines, prefixed with pid. Many steps assign a fresh one, and not
	 * every line built here is printed.
	 */
	private StringBuffer temp;
	
	public FenmeTorAppConnector() {
		requestData = new HashMap();
		resultData = new HashMap();
		pid = FenmeTorUtils.getPID();
		serviceUrl = "https://web.fenmetor.co.kr";
	}
	
	/**
	 * 요청 데이터 맵 설정
	 * @param req
	 */
	public void setRequestMap(HashMap req) {
		// Keeps the caller's map itself, so later setRequestData, addRequestData and requestAction
		// calls write into that same map.
		requestData = req;
	}
	
	
	/**
	 * request 객체로부터 데이터 설정
	 * req
	 */
	@SuppressWarnings("unchecked")
	public void setRequestData(HttpServletRequest req) {
		// sorting
		SortedMap sMap = Collections.synchronizedSortedMap(new TreeMap(req.getParameterMap()));
		
		// The TreeMap orders only this local copy by parameter name. requestData is a HashMap, so
		// that order is not kept once the values are copied into it.
		synchronized (sMap) {
			Set keys = sMap.keySet();
			Object[] values = keys.toArray();
			
			for(int i = 0; i < keys.size(); i++) {
				String key = (String) values[i];
				String[] value = (String[]) sMap.get(key);
				// Only the first value of a repeated parameter is kept, because the servlet map
				// holds each value as a String array; a=1&a=2 stores a=1.
				requestData.put(key, value[0]);
			}
		}
		
		// A TID is made here unless actionType is CL0 or PayMethod is ESCROW or CARD_CAPTURE. For
		// PY0 requests, makeRequestText builds a new TID later that replaces this one. A missing
		// MID appears as the text null at the start of the TID.
		if (!"CL0".equals(requestData.get("actionType")) && 
				!"ESCROW".equals(requestData.get("PayMethod")) &&
				!"CARD_CAPTURE".equals(requestData.get("PayMethod"))) {
			
			requestData.put("TID", generateTID((String)requestData.get("MID"), (String)requestData.get("PayMethod")));
		}
	}
	
	/**
	 * 요청데이터 추가
	 * @param key
	 * @param value
	 */
	public void addRequestData(String key, String value) {
		// Overwrites any earlier value for the key. A null value later makes URL encoding in
		// makeRequestText throw, which ends as JL20.
		requestData.put(key, value);
	}

	/**
	 * 요청값 처리
	 */
	@SuppressWarnings("unchecked")
	public void requestAction() {
		String requestMessage = "";
		String resultMessage = "";
		
		// ErrorMsg is overwritten with the module info before any stage runs, whatever the caller
		// put there.
		requestData.put("ErrorMsg", FenmeTorUtils.getFenmetorModuleInfo());
		
		// Stage 1 chooses the endpoint. PayMethod is turned into text first, so a missing one
		// arrives as "null" and falls to the default PY0 page.
		if (isOk) {
			try {
				// A missing actionType reaches setActionType as null and ends in JL10.
				setActionType((String) requestData.get("actionType"), ""+(requestData.get("PayMethod")));
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\u0136\ufffd\ufffd\ufffd\ufffd \u00fc\u0169 :: \ufffd\ufffd\ufffd\ufffd");
			} catch (Exception e) {
				// setActionType throws FENMETOR_10 itself; any other exception from this block
				// yields JL11.
				if ("FENMETOR_10".equals(e.getMessage())) {
					resultData.put("ResultCode", "JL10");
					resultData.put("ResultMsg", "actionType \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL10] actionType \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");
				} else {
					resultData.put("ResultCode", "JL11");
					resultData.put("ResultMsg", "\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0136\ufffd\ufffd\ufffd\u0370\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL11] \ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0136\ufffd\ufffd\ufffd\u0370\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");
				}
				isOk = false;
			}
		}
		
		// The POST in connectToServer is built from requestData by makeParam, not from this text.
		// This call still refreshes TID for PY0 requests, and a value it cannot encode, such as
		// null, stops the run here with JL20.
		if (isOk) {
			try {
				requestMessage = makeRequestText(requestData);
			} catch (Exception e) {
				e.printStackTrace();
				resultData.put("ResultCode", "JL20");
				resultData.put("ResultMsg", "\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
				isOk = false;
				
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL20] \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
			}
		}
		
		if (isOk) {
			try {
				resultMessage = connectToServer();
				// A non-200 reply comes back as FAIL_<status> after connectToServer has already
				// written JL34. JL30 then replaces that code and appends the FAIL text, so a 503
				// reply leaves ResultCode JL30 with FAIL_503 at the end of the message.
				if (resultMessage.startsWith("FAIL")) {
					resultData.put("ResultCode", "JL30");
					resultData.put("ResultMsg", "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd. " + resultMessage);
					isOk = false;
				} else {
					temp = new StringBuffer();
					temp.append(pid).append("PGWEB \ufffd\ufffd\ufffd :: \ufffd\ufffd\ufffd\ufffd");
				}
			} catch (Exception e) {
				// PGWEB서버 접속에 실패 시 취소를 요청한다.

				WebParamsCrypto wpc = new WebParamsCrypto((String)requestData.get("EncodeKey"));

				// The cancel reuses requestData, so the TID, MID and other fields of the failed
				// request go out again, now to the cancel page. Setting actionType to CL0 also
				// stops makeRequestText from creating a new TID, so the cancel names the same
				// transaction.
				serviceUrl = cancelUrl;
				requestData.put("actionType", "CL0");
				requestData.put("CancelIP", FenmeTorUtils.nullChk((String) requestData.get("MallIP")));				
				// Amt is decrypted with the request's EncodeKey to give CancelAmt. The
				// WebParamsCrypto set-up and this decryption sit outside the inner try, so an
				// exception from either leaves requestAction without a result code from this
				// branch.
				String sEncData = wpc.decrypt((String)requestData.get("Amt"));
				requestData.put("CancelAmt", sEncData);
				requestData.put("CancelMsg","NICE_NET_CANCEL");

				requestData.put("PartialCancelCode","0");
				// The result stays JL32 only when the cancel POST answers 200; an exception or a
				// FAIL reply turns it into JL33. Either code replaces whatever connectToServer
				// wrote before it threw, such as its own timeout JL33.
				String resultCode = "JL32";
				String resultMsg = "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd. (NET_CANCEL)";
	
				try {
					requestMessage = makeRequestText(requestData);
					// The cancel reply is not parsed; a non-200 answer (FAIL_) is a failed cancel,
					// JL33, as a thrown exception is.
					resultMessage = connectToServer();
					if (resultMessage.startsWith("FAIL")) throw new Exception(resultMessage);
				} catch (Exception ee) { 
					ee.printStackTrace();
					resultCode = "JL33";
					resultMsg = "\ufffd\ufffd\u01ae\ufffd\ufffd\ufffd\ufffd \ufffd\u04be\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd. \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0177\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0775\ufffd\ufffd \u022e\ufffd\ufffd\ufffd\ufffd\ufffd\u05bd\u02bd\u00ff\ufffd.";
				} 
				resultData.put("ResultCode", resultCode);
				resultData.put("ResultMsg", resultMsg);
				isOk = false;
			}
		}
		
		// Stage 4 copies the reply pairs into resultData. On success, the server's own ResultCode
		// and ResultMsg, when present, are what getResultData returns.
		if (isOk) {
			try {
				parseResult(resultMessage);
				temp = new StringBuffer(); 
				temp.append(pid).append("\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \u00f3\ufffd\ufffd :: \ufffd\ufffd\ufffd\ufffd");
				System.out.println(temp.toString());
			} catch (Exception e) {
				if ("FENMETOR_41".equals(e.getMessage())) {
					resultData.put("ResultMsg", "JL41");
					resultData.put("ResultMsg", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL41] \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
					System.out.println(temp.toString());
				} else {
					// Any parse failure other than FENMETOR_41 lands here and yields JL40. An
					// empty reply, or a segment without '=', makes substring throw in parseResult.
					resultData.put("ResultCode", "JL40");
					resultData.put("ResultMsg", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL40] \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
					System.out.println(temp.toString());
				}
				isOk = false;
			}
		}
		
		// Reached only when every stage succeeded, so the code logged here is the one from the
		// server reply.
		if (isOk) {
			temp = new StringBuffer();
			temp.append(pid).append("RESULT :: [").append(resultData.get("ResultCode"));
			temp.append("] ").append(resultData.get("ResultMsg"));
			System.out.println(temp.toString());
			
			temp = new StringBuffer();
			temp.append(pid).append("End FenmeTor");
			System.out.println(temp.toString());
		}
	}
	
	/**
	 * 결과값 가져오기
	 * @param key
	 * @return String
	 */
	@SuppressWarnings("deprecation")
	public String getResultData(String key) {
		// A missing key returns an empty string, never null.
		if (resultData.get(key) == null) {
			return "";
		} else {
			// Amt is normalised through Integer.parseInt, so "000150" becomes "150", and the text
			// "null" or an empty value becomes "0". A non-numeric amount, or one above 2147483647,
			// throws NumberFormatException to the caller.
			if ("Amt".equals(key)) {
				if (resultData.get(key) != null && !"null".equals(resultData.get(key)) && !"".equals(resultData.get(key))) {
					return (Integer.parseInt(""+resultData.get(key)))+"";
				} else {
					return "0";
				}
			} else {
				// The cast holds because requestAction and parseResult store only Strings in
				// resultData.
				return (String) resultData.get(key);
			}
		}
	}
	
	/*******************************************************************************************
	 * 내부 처리 함수
	 *******************************************************************************************/
	
	/**
	 * type에 따른 request 페이지 경로 설정
	 * @param type
	 */
	@SuppressWarnings("unused")
	private void setActionType(String type, String paymethod) throws Exception {
		// A null type is the only input that throws here; requestAction maps the FENMETOR_10
		// message to JL10.
		if (type == null) {
			throw new Exception("FENMETOR_10");
		}
		
		StringBuffer url = new StringBuffer();
		
		url.append(serviceUrl);
		
		// Built from serviceUrl before it changes below, so it always names the cancel page on the
		// base host, whichever type is chosen.
		cancelUrl = serviceUrl + "/lite/cancelProcess.jsp"; // 나이스페이 접속 오류시 망취소용 호출 URL

		System.out.println("type : "+ type + "  paymethod : "+ paymethod);

		// CL0 goes to the cancel page and PY0 picks a page by PayMethod. Any other non-null type
		// adds no path, so serviceUrl stays the bare base host.
		if ("CL0".equals(type)) {
			url.append("/lite/cancelProcess.jsp");
			temp = new StringBuffer();
			temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
			
		} else if ("PY0".equals(type)) {
			// PayMethod is matched exactly and case-sensitively. A value that matches no branch,
			// including CARD, BANK or the text null, goes to payProcess.jsp.
			if ("CASHRCPT".equals(paymethod)) {
				url.append("/lite/cashReceiptProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\u077f\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
				
			} else if ("BILL".equals(paymethod)) {
				url.append("/lite/billingProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
				
			} else if ("BILLKEY".equals(paymethod)) {
				url.append("/lite/billkeyProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\u0170 \ufffd\u07f1\ufffd \ufffd\ufffd\u00fb");
				
			} else if ("ESCROW".equals(paymethod)) {
				url.append("/lite/escrowProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd\u0169\ufffd\ufffd \ufffd\ufffd\u00fb");
				
			} else if ("MOBILE_AUTH".equals(paymethod)) {
				url.append("/lite/mobileAuth.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
				
			} else if ("MOBILE_BILL".equals(paymethod)) {
				url.append("/lite/mobileBill.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
			
			} else if ("MOBILE_BILLING".equals(paymethod)) {
				url.append("/lite/mobileBillingProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
				
			} else if ("MOBILE_AUTH_REQ".equals(paymethod)) {
				url.append("/lite/mobileConfirmRequest.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
			
			} else if ("MOBILE_AUTH_RES".equals(paymethod)) {
				url.append("/lite/mobileConfirmResult.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd");
			
			} else if ("CARD_ARS".equals(paymethod)) {
				url.append("/lite/cardArsProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\u017f\ufffd\u012b\ufffd\ufffd ARS \ufffd\ufffd\u00fb");
				
				System.out.println(temp.toString());

				System.out.println(temp.toString());
			
			} else if ("MOBILE_AUTH_NS".equals(paymethod)) {
				url.append("/lite/mobileAuth_NS.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\u06b5\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
			
				System.out.println(temp.toString());

				System.out.println(temp.toString());
			} else if ("OM_SUB_INS".equals(paymethod)) {
				url.append("/lite/payproxy/subMallSetProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd");
			
				System.out.println(temp.toString());

				System.out.println(temp.toString());
			} else if ("OM_SUB_PAY".equals(paymethod)) {
				url.append("/lite/payproxy/subMallIcheProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\u07b4\ufffd\ufffd\ufffd \ufffd\u0531\ufffd");
			
				System.out.println(temp.toString());

				System.out.println(temp.toString());
			} else if ("CHK_TRANS".equals(paymethod)) {
				url.append("/lite/checkTrans.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\u0177\ufffd \u022e\ufffd\ufffd \ufffd\ufffd\u00fb");
			
				System.out.println(temp.toString());
			} else {
				url.append("/lite/payProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
				
				System.out.println(temp.toString());
			}
		} 
		
		// Later steps read only serviceUrl, so from here on the request goes to the full endpoint.
		serviceUrl = url.toString();
	}
	
	
	/**
	 * 데이터 생성 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private String makeRequestText(HashMap req) throws Exception {
		// For PY0, every PayMethod except ESCROW gets a new TID here, including CARD_CAPTURE,
		// which setRequestData skipped. A CL0 request keeps the TID it already carries.
		if ("PY0".equals(req.get("actionType")) && !"ESCROW".equals(req.get("PayMethod"))) {
			req.put("TID", generateTID((String)req.get("MID"), (String)req.get("PayMethod")));
		}
		
   		temp = new StringBuffer();
		temp.append(pid).append("\ufffd\u06fd\ufffd \ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd ===============");
		System.out.println(temp.toString());
		
    	StringBuffer result = new StringBuffer();
    	Set keySet = req.keySet();
    	Object[] values = keySet.toArray();
    	
    	// Pairs follow HashMap iteration order, not the sorted order from setRequestData, and
    	// every pair ends with '&'. MID=m1 and Amt=1000 could give Amt=1000&MID=m1&.
    	for(int i = 0; i < keySet.size(); i++) {
    		String key = (String) values[i];
    		
    		String value = (String) req.get(key);
    		// no request value (card data, passwords, the merchant key) is written to the log
    		String logValue = "****";
    		
    		System.out.println("key : " + key + " value : " + logValue);
    		
    		result.append(key).append("=");
    		// Values are encoded as EUC-KR form data, so a space becomes '+'. A null value makes
    		// URLEncoder throw, which requestAction reports as JL20.
    		result.append(URLEncoder.encode(value, "euc-kr")).append("&");
    		
    		temp = new StringBuffer();
    		temp.append(pid).append(" - ").append(key);
    		temp.append(" : ").append(logValue);
    		System.out.println(temp.toString());
    	}
    	
		System.out.println(pid + "\ufffd\ufffd \ufffd\ufffd :: \ufffd\ufffd\ufffd\ufffd");
		System.out.println(pid + "\ufffd\u06fd\ufffd \ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd=============");
		return result.toString();
	}
	
	/**
	 * 나이스페이 결제서버 접속
	 * @return
	 * @throws Exception
	 */
	private String connectToServer() throws Exception {
		String returnStr = null;
		
		HttpClient client = new HttpClient();
		
		// Allows 5000 ms to connect and at most 25000 ms of silence while reading. Any exception
		// that leaves this method sends requestAction into its network-cancel branch.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
		client.getHttpConnectionManager().getParams().setSoTimeout(25000);
    	
		System.out.println("serviceUrl : "+ serviceUrl);
		PostMethod postMethod = new PostMethod(serviceUrl);
		
		// The body comes from requestData as it stands now, including the TID that makeRequestText
		// refreshed.
		NameValuePair[] params = makeParam();
	
		try {
			postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=EUC-KR");
			//param를 넣어줌
			postMethod.setRequestBody(params);
			int statusCode = 0;
	
			try {
				statusCode = client.executeMethod(postMethod);
			} catch (SocketTimeoutException ste) {
				resultData.put("ResultCode", "JL33");
				resultData.put("ResultMsg", "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.(Connect fail)");
				isOk = false;
				
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL33] PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
				System.out.println(temp.toString());
				
				// Rethrown so that requestAction starts a network cancel. That branch then
				// replaces the JL33 written above with its own JL32 or JL33.
				throw ste;
			}
	
			// A non-200 status is returned as text, not thrown (404 gives FAIL_404), so no network
			// cancel is sent for it.
			if (statusCode != HttpStatus.SC_OK) {
				resultData.put("ResultCode", "JL34");
				resultData.put("ResultMsg", "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.(Connect fail)");
				isOk = false;
				
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL34] PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
				System.out.println(temp.toString());
				
				return "FAIL_"+statusCode;
			}
	
			returnStr =  postMethod.getResponseBodyAsString();
		
			System.out.println("\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd OK");
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// Runs on every path, including the rethrown exceptions, so the connection is released
			// each time.
			postMethod.releaseConnection();
		}
	
		// Trimming keeps surrounding whitespace and line breaks out of the first key and the last
		// value that parseResult reads.
		return returnStr.trim();
	}
	
	/**
	 * POST전송할 파라미터 생성
	 * @return
	 * @throws Exception
	 */
	private NameValuePair[] makeParam() throws Exception {
		// Creates one pair per requestData key, in HashMap order. The array is sized from the same
		// key set, so i never passes its end, and a null value is sent as an empty string.
		Set keySet = requestData.keySet();
		NameValuePair[] params = new NameValuePair[keySet.size()];	
		
		Iterator iter = keySet.iterator();	
		int i = 0;
		while(iter.hasNext()) {
			String keyString = (String)iter.next();
			String value = "";
			
			if (requestData.get(keyString) != null) {
				value = (String)requestData.get(keyString);
			}
			
			params[i] = new NameValuePair(keyString,value);
			i ++;
		}
		return params;		
	}
	
	
	/**
	 * 응답결과 처리
	 * @param resultMessage
	 * @throws Exception
	 */
	private void parseResult(String resultMessage) throws Exception {
		if (resultMessage == null) {
			// 결과값을 읽을 수 없을 때..
			throw new Exception("FENMETOR_41");
		}
		
		temp = new StringBuffer();
		temp.append(pid).append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd [").append(resultMessage).append("]");
		System.out.println(temp.toString());

		// The reply is split on '|' into key=value segments. Only the first '=' separates key from
		// value, so A=1|B=x=y stores A as 1 and B as x=y.
		String parsedArr[] = resultMessage.split("\\|");
		
		temp = new StringBuffer();
		temp.append(pid).append("\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd ===============");
		System.out.println(temp.toString());
		
		for (int i = 0; i < parsedArr.length; i++) {
			// A segment with no '=' makes indexOf return -1, and substring(0, -1) throws. An empty
			// reply fails the same way, because split yields one empty segment.
			String key = parsedArr[i].substring(0, parsedArr[i].indexOf("="));
			String value = parsedArr[i].substring(parsedArr[i].indexOf("=")+1);
			
			temp = new StringBuffer();
			temp.append(pid).append(" - ").append(key);
			temp.append(" : ").append(value);
			System.out.println(temp.toString());
			
			// A repeated key keeps its last value. Server keys also overwrite any JL code already
			// held in resultData.
			resultData.put(key, value);
		}
	}
	
	/**
	 * TID 생성
	 * @param mid
	 * @param svcCd
	 * @return
	 */
	private String generateTID(String mid, String svcCd) {
		// The TID is the MID, a two-digit service code, 01, the current time as yyMMddHHmmss, and
		// four digits from nanoTime. A 10-character MID therefore gives a 30-character TID.
		long mills = System.currentTimeMillis();
		long nano = System.nanoTime();
		SimpleDateFormat sdfyyMMddHHmmss = new SimpleDateFormat ( "yyMMddHHmmss" );
		
		String nanoDigits = String.valueOf(nano);
		int len = nanoDigits.length();
		
		StringBuffer tid = new StringBuffer();
		tid.append(mid);
		tid.append(getSvcCd(svcCd));
		tid.append("01");
		tid.append(sdfyyMMddHHmmss.format(new Date(mills)));
		// Takes the four digits that sit just above the lowest five of nanoTime, so 1234567890123
		// (13 digits) gives 5678. The nanoTime text must have at least nine characters, or
		// substring throws.
		tid.append(nanoDigits.substring(len - 9, len - 9 + 4));
		
		return tid.toString();
	}
	
	/**
	 * 결제수단별 서비스코드 생성
	 * @param svcCd
	 * @return
	 */
	private String getSvcCd(String svcCd) {
		// Maps PayMethod to a two-digit code. CELLPHONE and MOBILE_BILLING share 05, and any other
		// value, null included, gives 00.
		if ("CARD".equals(svcCd)) {
			return "01";
		} else if ("BANK".equals(svcCd)) {
			return "02";
		} else if ("VBANK".equals(svcCd)) {
			return "03";
		} else if ("CELLPHONE".equals(svcCd)) {
			return "05";
		} else if ("MOBILE_BILLING".equals(svcCd)) {
			return "05";
		} else if ("SSG_BANK".equals(svcCd)) {
			return "24";
		}
		return "00";
	}
	
}
