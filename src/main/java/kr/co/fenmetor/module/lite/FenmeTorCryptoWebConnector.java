/*
 * Sends a payment or cancel request from a servlet to a remote payment web server over HTTP POST
 * and turns the reply into values that callers read by key. Callers may call setLogHome, then call
 * setFenmeTorHome to load the properties and the logger, fill requestData with setRequestData or
 * addRequestData, call requestAction, and read the outcome through getResultData. requestAction
 * runs its stages in order: required-field check, TID generation, URL choice, POST and reply
 * parsing. Each stage runs only while the shared isOk flag is true, and a stage that fails writes
 * its ResultCode and ResultMsg into resultData. The request map is sent as AES-encrypted JSON
 * keyed by MerchantKey, and when a POST throws, requestNetCancel reuses the same map to cancel the
 * generated TID.
 */
package kr.co.fenmetor.module.lite;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kr.co.fenmetor.crypt.DataEncrypt;
import kr.co.fenmetor.module.lite.util.FenmeTorLogUtil;
import kr.co.fenmetor.module.lite.util.FenmeTorProperties;
import kr.co.fenmetor.module.lite.util.FenmeTorUtils;
import kr.co.fenmetor.module.lite.util.WebParamsCrypto;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * One instance carries one transaction, because requestData, resultData, isOk, serviceUrl and the
 * TID are all fields shared by the methods below.
 */
public class FenmeTorCryptoWebConnector {
	/**
	 * Stays null until setFenmeTorHome builds it, and requestAction returns at once while it is
	 * null.
	 */
	private Logger log;

	/**
	 * Every entry here is copied into the encrypted JSON, including the TID, ErrorMsg and cancel
	 * fields that requestAction and requestNetCancel add.
	 */
	private HashMap<String, Object> requestData;
	/**
	 * Holds either the error code of the failing stage or the fields decoded from the server
	 * reply, and getResultData reads from it.
	 */
	private HashMap<String, Object> resultData;

	private FenmeTorProperties niceProps;
	
	/**
	 * Once this is false, the later stages of requestAction are skipped, so the first failure's
	 * ResultCode is the one reported.
	 */
	private boolean isOk;
	
	/**
	 * Prefix for every log line, so the lines of one request can be grouped.
	 */
	private String pid;
	
	/**
	 * setActionType sets this field, requestNetCancel replaces it with cancelUrl, and
	 * connectToServer posts to whichever value is current.
	 */
	private String serviceUrl;
	private String cancelUrl;

	private String logHome;

	/**
	 * This is the connection timeout in milliseconds for a normal attempt, and the net-cancel
	 * retry passes 20000 instead.
	 */
	private static int CONNECT_TIME_OUT = 15000;

	private final String PAY_URL = "/api/payProcessAPI.jsp";
	private final String PAY_CANCEL_URL = "/api/cancelProcessAPI.jsp";
	
	/**
	 * Used in the Content-Type header, as the fallback for CharSet, and for decrypting the reply
	 * whatever CharSet was sent.
	 */
	private final String FENMETOR_DEFAULT_CHARSET = "EUC-KR";

	/**
	 * isOk starts true, so the stages run unless setFenmeTorHome or an earlier stage clears it.
	 */
	public FenmeTorCryptoWebConnector() {
		isOk = true;
		
		requestData	= new HashMap<String, Object>();
		resultData	= new HashMap<String, Object>();
		
		pid = FenmeTorUtils.getPID();
	}
	
	public void setLogHome(String logPath) {
		this.logHome = logPath;
	}

	/**
	 * A failure to load the properties records JL01, and the logger is then not built. A failure
	 * to build the logger records JL02, and both cases clear isOk.
	 */
	public void setFenmeTorHome(String path) {
		try {
			niceProps = new FenmeTorProperties(path);
		} catch (Exception e) {
			resultData.put("ResultCode", "JL01");
			resultData.put("ResultMsg", "NicePayHome directory \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u0534\u03f4\ufffd.");
			isOk = false;
		}

		if (isOk) {
			// The default only applies when setLogHome was not called earlier, so setLogHome must
			// come first to take effect.
			if (logHome == null) logHome = path + "/log";
			
			try {

				// The LOG_SEVERITY property is handed to the logger factory together with the
				// directory.
				log = FenmeTorLogUtil.getInstance().getLogger("FenmeTor", logHome, niceProps.getProperty("LOG_SEVERITY"));
				
			} catch (Exception e) {
				e.printStackTrace();
				
				resultData.put("ResultCode", "JL02");
				resultData.put("ResultMsg", "\ufffd\u03b1\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u07fd\ufffd\ufffd\u03f4\ufffd.");
				
				isOk = false;
			}			
			
			// log is still null when getLogger threw, so the startup lines are skipped in that
			// case.
			if (log != null) {
				log.info(this.pid + "Start FenmeTor ( VERSION : " + FenmeTorUtils.getFenmeTorVersion() + " ) ");
				FenmeTorUtils.printSystemInfo(this.pid, log);
			}
		}
	}

	/**
	 * Copies each servlet parameter into requestData and keeps only the first value of a repeated
	 * name, so a=1&a=2 stores a=1. The sorted copy is locked while its keys are walked.
	 */
	public void setRequestData(HttpServletRequest request) {
		SortedMap sMap = Collections.synchronizedSortedMap(new TreeMap(request.getParameterMap()));

		synchronized (sMap) {
			Set keys = sMap.keySet();
			Object[] values = keys.toArray();
			String key;

			for (int i = 0; i < keys.size(); i++) {
				key = (String) values[i];

				String value[] = (String[]) sMap.get(key);
				requestData.put(key, value[0]);
			}
		}
	}

	/**
	 * A later put replaces an earlier one, so calling this after setRequestData overrides a
	 * parameter with the same name.
	 */
	public void addRequestData(String key, String value) {
		requestData.put(key, value);
	}

	/**
	 * Returns "" for a missing or empty value. Amt goes through FenmeTorUtils.toIntString, and
	 * every other key goes through getToString.
	 */
	public String getResultData(String key) {
		if (FenmeTorUtils.isEmpty(resultData.get(key))) return "";
		
		if ("Amt".equals(key)) {
			return FenmeTorUtils.toIntString(resultData.get(key));
		} else {
			return FenmeTorUtils.getToString(resultData.get(key));
		}
	}

	/**
	 * Because each stage tests isOk first, a failed field check skips the TID, the URL, the POST
	 * and the parsing, and leaves its VL code as the result.
	 */
	public void requestAction() {
		// Without a logger setFenmeTorHome failed, and its JL01 or JL02 stays the result.
		if (log == null) return;

		// ErrorMsg holds the module info string and is encrypted and sent like any other entry.
		this.requestData.put("ErrorMsg", FenmeTorUtils.getFenmetorModuleInfo());
		
		// The values are masked, so only the request keys show in the log.
		log.debug(this.pid + "Request Data="+maskForLog(requestData).toString());

		// The result of the field check overwrites isOk here.
		this.isOk = checkRequiredParam();
		
		// A cancel (CL0) keeps whatever TID is already in requestData, and every other action gets
		// a new TID.
		if (this.isOk && !"CL0".equals(requestData.get("actionType"))) {
			String tid = "";
			
			try {
				// genTIDforBatch declares InterruptedException, and generateTID is the fallback
				// when it throws. Both start with MID, the service code and the product code.
				tid = genTIDforBatch((String)this.requestData.get("MID"), (String)this.requestData.get("PayMethod"), "01");
			} catch (Exception e) {
				tid = generateTID((String)this.requestData.get("MID"), (String)this.requestData.get("PayMethod"));
			}
			
			this.requestData.put("TID", tid);
			
			log.info(this.pid + "GENERATE TID : " + this.requestData.get("TID"));
		}
		
		if (this.isOk) {
			try {
				// An empty actionType throws FENMETOR_10 and maps to JL10, and any other exception
				// from setActionType maps to JL11.
				setActionType(FenmeTorUtils.getToString(requestData.get("actionType")), FenmeTorUtils.getToString(requestData.get("PayMethod")));
				log.info(this.pid + "\ufffd\u0136\ufffd\ufffd\ufffd\ufffd \u00fc\u0169 :: \ufffd\ufffd\ufffd\ufffd");
			} catch (Exception e) {
				if ("FENMETOR_10".equals(e.getMessage())) {
					resultData.put("ResultCode", "JL10");
					resultData.put("ResultMsg", "actionType \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					log.error(this.pid + "RESULT :: [JL10] actionType \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");					
				} else {
					resultData.put("ResultCode", "JL11");
					resultData.put("ResultMsg", "\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0136\ufffd\ufffd\ufffd\u0370\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					log.error(this.pid + "RESULT :: [JL11] \ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0136\ufffd\ufffd\ufffd\u0370\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");			
				}
				
				isOk = false;
			}
		}
		
		String resultMessage = "";

		// send the request and read the response
		if (isOk) {
			try {
				// A reply starting with FAIL means connectToServer already stored JL34, and only a
				// thrown exception leads to the net cancel below.
				resultMessage = connectToServer();
				
				if(resultMessage.startsWith("FAIL")) {
					isOk = false;
				} else {
					log.info(this.pid + "PGWEB \ufffd\ufffd\ufffd :: \ufffd\ufffd\ufffd\ufffd");
				}
			} catch (Exception e) {
				// connection failed: try to cancel the transaction on the server
				boolean netCancelFlag = requestNetCancel();
				
				String resultCode = "JL32";
				String resultMsg = "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd. (NET_CANCEL)";
				
				if (!netCancelFlag) {
					resultCode = "JL33";
					resultMsg = "\ufffd\ufffd\u01ae\ufffd\ufffd\ufffd\ufffd \ufffd\u04be\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd. \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0177\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0775\ufffd\ufffd \u022e\ufffd\ufffd\ufffd\ufffd\ufffd\u05bd\u02bd\u00ff\ufffd.";
				}

				resultData.put("ResultCode", resultCode);
				resultData.put("ResultMsg", resultMsg);
				
				isOk = false;
			}
		}
		
		
		// parse the response
		if (isOk) {
			try {
				
				// Parsing runs only after a reply that did not start with FAIL.
				parseCryptoResult(resultMessage);
				log.info(this.pid + "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \u00f3\ufffd\ufffd :: \ufffd\ufffd\ufffd\ufffd");
				
			} catch (Exception e) {
				// FENMETOR_41 (an empty reply) maps to JL41, and FENMETOR_40 or any other message
				// maps to JL40.
				if ("FENMETOR_41".equals(e.getMessage())) {
					resultData.put("ResultCode", "JL41");
					resultData.put("ResultMsg", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					log.error(this.pid + "RESULT :: [JL41] \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");						
				} else {
					resultData.put("ResultCode", "JL40");
					resultData.put("ResultMsg", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					log.error(this.pid + "RESULT :: [JL40] \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");			
				}
				
				isOk = false;
			}
			
		}

		// isOk being true here only means the reply was parsed, so ResultCode may still hold a
		// failure code from the server.
		if (isOk) {			
			log.info(this.pid + "TID : " + resultData.get("TID"));
			log.info(this.pid + "RESULT : [" + resultData.get("ResultCode") + "] " + resultData.get("ResultMsg"));			
			log.info(this.pid + "End FenmeTor");
			
			log.info(""); log.info(""); // for blank lines
		}
	}

	/**
	 * Checks MID, Moid and EdiDate in that order and reports only the first empty one as VL20,
	 * VL21 or VL22. For example, when MID and Moid are both empty, only VL20 is stored.
	 */
	private boolean checkRequiredParam() {
		boolean result = true;

		if (FenmeTorUtils.isEmpty(requestData.get("MID"))) {
			result = false;

			resultData.put("ResultCode", "VL20");
			resultData.put("ResultMsg", "\ufffd\u02bc\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.(MID)");

			log.error(this.pid + "[VL20] \ufffd\u02bc\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.(MID)");
		} else if (FenmeTorUtils.isEmpty(requestData.get("Moid"))) {
			result = false;

			resultData.put("ResultCode", "VL21");
			resultData.put("ResultMsg", "\ufffd\u02bc\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.(Moid)");

			log.error(this.pid + "[VL21] \ufffd\u02bc\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.(Moid)");
		} else if (FenmeTorUtils.isEmpty(requestData.get("EdiDate"))) {
			resultData.put("ResultCode", "VL22");
			resultData.put("ResultMsg", "\ufffd\u02bc\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.(EdiDate)");

			log.error(this.pid + "[VL22] \ufffd\u02bc\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.(EdiDate)");

			result = false;
		}

		return result;
	}

	/**
	 * Builds serviceUrl from the FENMETOR_URL property, adding the cancel path for CL0 or the pay
	 * path for PY0. It also sets cancelUrl every time, so requestNetCancel can switch to it later;
	 * paymethod is only logged.
	 */
	@SuppressWarnings("unchecked")
	private void setActionType(String type, String paymethod) throws Exception {
		log.debug(this.pid + "config setActionType. type=[" + type + "],  paymethod=[" + paymethod + "]");
		
		if (FenmeTorUtils.isEmpty(type)) throw new Exception("FENMETOR_10");
		
		String domain = this.niceProps.getProperty("FENMETOR_URL");

		this.cancelUrl = domain + PAY_CANCEL_URL;
		
		StringBuffer builder = new StringBuffer();
		builder.append(domain);
		
		// A type other than CL0 or PY0 leaves serviceUrl as the bare FENMETOR_URL domain.
		if ("CL0".equals(type)) {
			builder.append(PAY_CANCEL_URL);
			log.info(this.pid + "\ufffd\ufffd type :: \ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
		} else if ("PY0".equals(type)) {
			builder.append(PAY_URL);
			log.info(this.pid + "\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb");
		}
		
		this.serviceUrl = builder.toString();
		
		log.info(this.pid + this.serviceUrl);
	}

	/**
	 * Rewrites requestData and serviceUrl into a cancel of the same TID, then posts it up to two
	 * times. Returns false when Amt is null or both attempts fail, and the instance stays set up
	 * for a cancel afterward.
	 */
	public boolean requestNetCancel() {
		// EncodeKey is used only to decrypt an Amt that is not plain digits.
		WebParamsCrypto crypto = new WebParamsCrypto((String)this.requestData.get("EncodeKey"));
		
		this.serviceUrl = this.cancelUrl;
		
		this.requestData.put("actionType", "CL0");
		this.requestData.put("CancelIP", this.requestData.get("MallIP"));

		// A digit-only Amt such as "1000" becomes CancelAmt as it is. Any other non-null Amt,
		// including "", is decrypted with EncodeKey, and only a null Amt stops the cancel.
		if (isNumeric(FenmeTorUtils.getToString(this.requestData.get("Amt")))) {
			this.requestData.put("CancelAmt", this.requestData.get("Amt"));
		} else {
			if (this.requestData.get("Amt") == null) {
				log.error(this.pid + "NETCANCEL \ufffd\ufffd\u01f0\ufffd\u077e\ufffd \ufffd\ufffd\ufffd\ufffd : Amt="+this.requestData.get("Amt"));
				return false;
			} else {
				this.requestData.put("CancelAmt", crypto.decrypt((String)this.requestData.get("Amt")));
			}
		}		
		
		this.requestData.put("CancelMsg", "NICE_NET_CANCEL");
		this.requestData.put("PartialCancelCode", "0");
		this.requestData.put("NetCancelCode", "1");

		// The first attempt uses the 15000 ms connection timeout and the retry uses 20000 ms. A
		// thrown exception or a returned FAIL_ string (a non-200 answer) counts as failure.
		try {
			log.error(this.pid + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb : " + this.requestData.get("TID"));
			String reply = connectToServer();
			if (reply.startsWith("FAIL")) throw new Exception(reply);
			log.error("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u00fb \ufffd\ufffd\ufffd\ufffd : " + this.requestData.get("TID"));
		} catch (Exception ee) {
			log.error(this.pid + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd 1\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd : " + this.requestData.get("TID"));

			try {
				log.error(this.pid + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\u00fb : " + this.requestData.get("TID"));
				
				String reply = connectToServer(20000);
				if (reply.startsWith("FAIL")) throw new Exception(reply);
				
				log.error(this.pid + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\u00fb \ufffd\ufffd\ufffd\ufffd : " + this.requestData.get("TID"));
			} catch (Exception e) {			
				log.error(this.pid + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd : " + ee.getMessage() + " / " + e.getMessage());
				
				
				ee.printStackTrace();
				
				return false;
			}
		}

		return true;				
	}

	/**
	 * Uses the 15000 ms connection timeout.
	 */
	private String connectToServer() throws Exception {
		return connectToServer(CONNECT_TIME_OUT);
	}

	/**
	 * Each call builds its own connection manager and posts makeParam() to serviceUrl. On HTTP 200
	 * it returns the trimmed body; on any other status it stores JL34 and returns FAIL_ plus the
	 * status, such as FAIL_500. A read timeout stores JL35, and every exception is logged with its
	 * stack and rethrown.
	 */
	private String connectToServer(int timeout) throws Exception {
		String returnStr = null;

		MultiThreadedHttpConnectionManager cm = new MultiThreadedHttpConnectionManager();
		HttpClient client = new HttpClient(cm);

		client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
		// The 25000 ms read timeout stays the same whatever connection timeout is passed in.
		client.getHttpConnectionManager().getParams().setSoTimeout(25000);

		PostMethod post = new PostMethod(this.serviceUrl);
		NameValuePair[] params = makeParam();
		// The header always names EUC-KR, while the encrypted Data uses CharSet when one is given.
		post.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset="+this.FENMETOR_DEFAULT_CHARSET);
		post.setRequestBody(params);

		int statusCode = 0;

		try {
			try {
				statusCode = client.executeMethod(post);
			} catch (SocketTimeoutException ste) {
				this.resultData.put("ResultCode", "JL35");
				this.resultData.put("ResultMsg", "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.(Receive timeout)");

				this.isOk = false;
				
				log.error(this.pid + "RESULT :: [JL35] PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.(\ufffd\ufffd\ufffd\ufffd\u00f0\ufffd \ufffd\u02b0\ufffd)");
				
				// Rethrown so the outer catch logs the stack and the caller sees the failure.
				throw ste;
			}

			if (statusCode != HttpStatus.SC_OK) {
				this.resultData.put("ResultCode", "JL34");
				this.resultData.put("ResultMsg", "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.(Connect fail)");

				this.isOk = false;
				
				log.error(this.pid + "RESULT :: [JL34] PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd. ["+statusCode+"]");

				return "FAIL_"+statusCode;
			}

			returnStr = post.getResponseBodyAsString();
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			StackTraceElement[] trace = e.getStackTrace();

			for (int j = 0; j < trace.length; j++) {
				sb.append(trace[j]).append("\n");
			}

			log.error(this.pid + e.getMessage());
			log.error(this.pid + sb.toString());
			
			throw e;
		} finally {
			// Shutting down the per-call manager releases its connections, and errors here are
			// swallowed so the return value or the original exception passes through.
			try {
				cm.closeIdleConnections(0);
				cm.shutdown();
			} catch (Exception e){}
		}

		return returnStr.trim();
	}

	/**
	 * Builds the request parameters; the whole request data is sent AES-encrypted in the Data field.
	 */
	@SuppressWarnings("unchecked")
	private NameValuePair[] makeParam() throws Exception {
		JSONObject reqObj = new JSONObject();
		Set keySet = requestData.keySet();
		Iterator iter = keySet.iterator();
		
		// Every requestData key, including MerchantKey and EncodeKey, goes into the JSON that is
		// encrypted below.
		while(iter.hasNext()) {
			String key = (String)iter.next();
			reqObj.put(key, FenmeTorUtils.defaultIfEmpty(requestData.get(key), ""));
		}
		
		// The five form fields are MID, Moid and EdiDate in clear text, EncodeType naming the
		// charset, and Data holding the cipher text.
		NameValuePair[] params = new NameValuePair[5];
		
		params[0] = new NameValuePair("MID", FenmeTorUtils.defaultIfEmpty(requestData.get("MID"), ""));
		params[1] = new NameValuePair("Moid", FenmeTorUtils.defaultIfEmpty(requestData.get("Moid"), ""));
		params[2] = new NameValuePair("EdiDate", FenmeTorUtils.defaultIfEmpty(requestData.get("EdiDate"), ""));
		params[3] = new NameValuePair("EncodeType", FenmeTorUtils.defaultIfEmpty(requestData.get("CharSet"), this.FENMETOR_DEFAULT_CHARSET));
		
		String charset = FenmeTorUtils.defaultIfEmpty(requestData.get("CharSet"), this.FENMETOR_DEFAULT_CHARSET);
		DataEncrypt dataEncrypt = new DataEncrypt();
		// The AES key is MerchantKey, and the JSON is encoded in CharSet with EUC-KR as the
		// default. parseCryptoResult decrypts the reply with the same MerchantKey.
		params[4] = new NameValuePair("Data", dataEncrypt.aesEncode(reqObj.toJSONString(), FenmeTorUtils.defaultIfEmpty(requestData.get("MerchantKey"), ""), charset));
		
		log.debug(this.pid + "Data src="+JSONObject.toJSONString(maskForLog(reqObj)));
		log.debug(this.pid + params[0]);
		log.debug(this.pid + params[1]);
		log.debug(this.pid + params[2]);
		log.debug(this.pid + params[3]);
		log.debug(this.pid + params[4]);

		return params;
	}

	// Copy of the given data with every value hidden (card data, passwords, the merchant key), for logging
	private HashMap<String, Object> maskForLog(Map<String, Object> data) {
		HashMap<String, Object> masked = new HashMap<String, Object>();
		// Keys are kept so the log still shows which fields were present.
		for (String key : data.keySet()) masked.put(key, "****");
		return masked;
	}

	/**
	 * Copies MID, Moid, EdiDate, ResultCode and ResultMsg from the clear JSON reply. On a success
	 * code it also decrypts the Data field and copies every decrypted key into resultData.
	 */
	@SuppressWarnings("unchecked")
	private void parseCryptoResult(String jsonStr) throws Exception {
		// An empty response is thrown outside the try, so it keeps the FENMETOR_41 code. Every
		// other parse failure becomes FENMETOR_40.
		if(FenmeTorUtils.isEmpty(jsonStr)) throw new Exception("FENMETOR_41");
		log.debug(this.pid + "Response Data="+jsonStr);
		
		String payMethod="", actionType="", merchantKey="", resultCode, resultMsg;
		
		try {
			payMethod = FenmeTorUtils.defaultIfEmpty(requestData.get("PayMethod"), "");
			actionType = FenmeTorUtils.defaultIfEmpty(requestData.get("actionType"), "");
			merchantKey = FenmeTorUtils.defaultIfEmpty(requestData.get("MerchantKey"), "");
			
			JSONParser parse = new JSONParser();			
			JSONObject obj = (JSONObject) parse.parse(jsonStr);
			
			// A missing ResultCode or ResultMsg throws here and is reported as FENMETOR_40.
			resultCode = obj.get("ResultCode").toString();
			resultMsg = obj.get("ResultMsg").toString();
			
			resultData.put("MID", FenmeTorUtils.getToString(obj.get("MID")));
			resultData.put("Moid", FenmeTorUtils.getToString(obj.get("Moid")));
			resultData.put("EdiDate", FenmeTorUtils.getToString(obj.get("EdiDate")));
			resultData.put("ResultCode", resultCode);
			resultData.put("ResultMsg", resultMsg);
			
			// the encrypted Data field is decoded only on success
			if(isSuccess(actionType, resultCode, payMethod)){
				String encData = FenmeTorUtils.getToString(obj.get("Data"));
				DataEncrypt dataEncrypt = new DataEncrypt();
				String resultJson = dataEncrypt.aesDecode(encData, merchantKey, this.FENMETOR_DEFAULT_CHARSET);
				
				JSONObject data = (JSONObject) parse.parse(resultJson);
				
				Set keys = data.keySet();
				Iterator iter = keys.iterator();
				
				while(iter.hasNext()) {
					String key = (String)iter.next();
					// Decrypted values overwrite clear values stored under the same key just
					// above.
					resultData.put(key, FenmeTorUtils.defaultIfEmpty(FenmeTorUtils.getToString(data.get(key)), ""));
				}
			}
			
			log.debug(this.pid + "parse Result Data="+this.resultData.toString());
			
		} catch (Exception e) {
			log.error(this.pid + e.getMessage());
			throw new Exception("FENMETOR_40");
		}
	}

	/**
	 * Builds the fallback TID from MID, the service code, the product code ("16" for BILL or
	 * BILLKEY, else "01"), yyMMddHHmmss and four random digits. For example, MID M1 paying by CARD
	 * gives M1 + 01 + 01 + 12 time digits + the padded random.
	 */
	private String generateTID(String mid, String svcCd) {
		SimpleDateFormat sdfyyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
		
		String svcPrdtCd = "01";

		Random random = new Random();
		
		// nextInt gives 0 to 9999, and the branches below pad it to four digits, so 42 becomes
		// "0042".
		int iRandom = random.nextInt(10000);

		long mills = System.currentTimeMillis();

		String randomDigits = String.valueOf(iRandom);
		String randomStr = "";
		
		if (iRandom < 10) {
			randomStr = "000" + randomDigits;
		} else if (iRandom < 100) {
			randomStr = "00" + randomDigits;
		} else if (iRandom < 1000) {
			randomStr = "0" + randomDigits;
		} else {
			randomStr = randomDigits;
		}

		if ("BILLKEY".equals(svcCd) || "BILL".equals(svcCd)) {
			svcPrdtCd = "16";
		}

		StringBuffer sb = new StringBuffer();
		sb.append(mid);
		sb.append(getSvcCd(svcCd));
		sb.append(svcPrdtCd);
		sb.append(sdfyyMMddHHmmss.format(new Date(mills)));
		sb.append(randomStr);

		return sb.toString();
	}
	
	/**
	 * The lock is on this instance, and the 1 ms sleep makes the next call on the same instance
	 * read a later clock.
	 */
	private synchronized String genTIDforBatch(String mid, String svcCd, String svcPrdtCd) throws InterruptedException {
		String nanotime = MicroTimestamp.INSTANCE.get();

		StringBuffer sb = new StringBuffer();
		
		if ("BILLKEY".equals(svcCd) || "BILL".equals(svcCd)) {
			svcPrdtCd = "16";
		}
		
		sb.append(mid);
		sb.append(this.getSvcCd(svcCd));
		sb.append(svcPrdtCd);
		// The 16 digits are yyMMddHHmmssSSS plus the first microsecond digit, so the TID changes
		// every 100 microseconds.
		sb.append(nanotime.substring(0, 16));

		Thread.sleep(1);
		
		return sb.toString();
	}
	
	/**
	 * Reads the wall clock once, on first use, and then advances it by System.nanoTime, so later
	 * readings ignore wall-clock changes and gain three microsecond digits.
	 */
	public enum MicroTimestamp {
	    INSTANCE;

	    private long startDate;
	    private long startNanoseconds;
	    private SimpleDateFormat dateFormat;

	    MicroTimestamp() {
	    	startDate = System.currentTimeMillis();
	    	startNanoseconds = System.nanoTime();
	        dateFormat = new SimpleDateFormat("yyMMddHHmmssSSS");
	    }

	    public synchronized String get() {
	        // For example, 2,500,123 ns elapsed gives 2500 us. The date is startDate plus 2 ms,
	        // and the suffix is 2500 % 1000 = 500, so the string ends in "500".
	        long microSeconds = (System.nanoTime() - startNanoseconds) / 1000;
	        long date = startDate + microSeconds / 1000;
	        return dateFormat.format(date) + String.format("%03d", (microSeconds % 1000));
	    }
	}	
	
	/**
	 * Maps a pay method to the two-digit service code used in TIDs. The three mobile names share
	 * 05, and an unknown or null method gives 00.
	 */
	private String getSvcCd(String svcCd) {
		if ("CARD".equals(svcCd) || "BILL".equals(svcCd) || "BILLKEY".equals(svcCd)) {
			return "01";
		} else if ("BANK".equals(svcCd) ) {
			return "02";
		} else if ("VBANK".equals(svcCd) ) {
			return "03";
		} else if ("CELLPHONE".equals(svcCd)) {
			return "05";
		} else if ("MOBILE_BILLING".equals(svcCd)) {
			return "05";
		} else if ("MOBILE_BILL".equals(svcCd)) {
			return "05";
		} else if ("GIFT_NICE".equals(svcCd)) {
			return "11";
		} else if ("ALIPAY".equals(svcCd)) {
			return "23";
		} else if ("SSG_BANK".equals(svcCd)) {
			return "24";
		} else {
			// unknown pay method
			return "00";
		}
	}
	
	/**
	 * Each action and pay-method pair has its own success code: for PY0, CARD 3001, BANK 4000,
	 * CELLPHONE A000 and VBANK 4100; for CL0, 2001. 0000 counts as success in every case, so PY0
	 * with CARD and 4000 is not a success.
	 */
	private boolean isSuccess(String actionType, String resultCode, String payMethod) {
		if ("PY0".equals(actionType) && payMethod.equals("CARD")) {
			if (resultCode.equals("3001")) {
				return true;
			}
		} else if ("PY0".equals(actionType) && payMethod.equals("BANK")) {
			if (resultCode.equals("4000")) {
				return true;
			}
		} else if ("PY0".equals(actionType) && payMethod.equals("CELLPHONE")) {
			if (resultCode.equals("A000")) {
				return true;
			}
		} else if ("PY0".equals(actionType) && payMethod.equals("VBANK")) {
			if (resultCode.equals("4100")) {
				return true;
			}
		} else if ("CL0".equals(actionType)) {
			if (resultCode.equals("2001")) {
				return true;
			}
		}
		
		if (resultCode.equals("0000")) return true;

		return false;
	}
	
	/**
	 * True only for one or more ASCII digits, so "", "-100" and "1,000" all give false.
	 */
	private boolean isNumeric(String str) {
		return Pattern.matches("[0-9]+", str);
	}
	
}
