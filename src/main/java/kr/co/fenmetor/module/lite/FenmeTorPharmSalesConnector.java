/*
 * Sends a request, built from servlet parameters and added key/value pairs, as a form POST to a
 * URL chosen by actionType, then splits the '|'-separated key=value reply into result fields that
 * callers read through getResultData. Callers set the log directory, then the module home (which
 * loads the properties and the logger), then fill the request data, and then call requestAction. A
 * shared isOk flag gates each stage of requestAction: the first failing stage writes a JL-prefixed
 * ResultCode and a message into resultData and clears the flag, so every later stage is skipped.
 * If the POST itself throws, the same request map is rewritten as a CL0 cancel and sent once more.
 */
package kr.co.fenmetor.module.lite;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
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

import kr.co.fenmetor.module.lite.util.FenmeTorLogUtil;
import kr.co.fenmetor.module.lite.util.FenmeTorProperties;
import kr.co.fenmetor.module.lite.util.FenmeTorUtils;
import kr.co.fenmetor.module.lite.util.WebParamsCrypto;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class FenmeTorPharmSalesConnector {
	private Logger log;
	private String serviceUrl;
	
	/**
	 * Holds one String per parameter name, and makeParam sends every entry as a form field, so any
	 * key put here travels to the server, including the ErrorMsg entry that requestAction adds.
	 */
	private HashMap requestData;
	/**
	 * Filled both by the parsed server reply and by the JL error codes; a server key can overwrite
	 * a code stored earlier, and a later JL code overwrites a server value.
	 */
	private HashMap resultData;
	
	private FenmeTorProperties niceProps;
	/**
	 * Starts true and is only ever set to false; nothing resets it, so after any failure this
	 * instance skips every stage of requestAction.
	 */
	private boolean isOk = true;
	/**
	 * Taken once per instance in the constructor and used as the prefix of every log line, so all
	 * lines from one request share it.
	 */
	private String pid;
	
	private String cancelUrl;
	private String logHome;
	
	/**
	 * Scratch buffer for building log lines; it is reassigned before each message, so its old
	 * content is never appended to.
	 */
	private StringBuffer temp;
	
	public FenmeTorPharmSalesConnector(){
		requestData = new HashMap();
		resultData = new HashMap();
		pid = FenmeTorUtils.getPID();
	}
	
	/**
	 * 로그 디렉토리를 적용합니다.(적용하지 않을시 FenmeTorHome 아래의 log 디렉토리).<br>
	 * setFenmeTorHome 보다 먼저 호출해야 적용됩니다.
	 * @param logPath 로그 디렉토리 설정
	 */
	public void setLogHome(String logPath){
		logHome = logPath;
	}
	
	/**
	 * 모듈절대경로를 적용합니다.<br>
	 * @param path 모듈 절대 경로
	 */
	public void setFenmeTorHome(String path){
		// FenmeTorProperties 인스턴스생성
		System.out.println(path);
		try {
			System.out.println("path 00");
			// If the properties cannot be loaded, niceProps stays null, JL01 is stored, and the
			// whole logging block below is skipped.
			niceProps = new FenmeTorProperties(path);
			System.out.println("path 11");
		} catch (Exception e) {
			resultData.put("ResultCode", "JL01");
			resultData.put("ResultMsg", "NicePayHome directory \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u0534\u03f4\ufffd.");
			isOk = false;
		}
		
		if( isOk ){
			// logHome is only defaulted here, so setLogHome has to be called before setFenmeTorHome
			// to take effect.
			if( logHome == null ) {
				logHome = path + "/log";
			}
			
			System.out.println("Log Dir : " + logHome);
			
			// 로그 인스턴스 생성
			try {
				// LOG_SEVERITY from the properties sets the level; if this throws, log stays null,
				// which is why the start message below is guarded, while requestAction is skipped
				// anyway because isOk is now false.
				log = FenmeTorLogUtil.getInstance().getLogger("FenmeTor", logHome, niceProps.getProperty("LOG_SEVERITY"));
			} catch (Exception e) {
				resultData.put("ResultCode", "JL02");
				resultData.put("ResultMsg", "\ufffd\u03b1\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u07fd\ufffd\ufffd\u03f4\ufffd.");
				isOk = false;
			}
			
			temp = new StringBuffer();
			temp.append(pid).append("Start FenmeTor ( VERSION : ");
			temp.append(FenmeTorUtils.getFenmeTorVersion()).append(" ) ");
			if( log != null ) {
				log.info(temp.toString());
			}
		}
	}
	
	/**
	 * 요청 파라미터를 요청 데이터로 저장합니다.
	 * @param request HttpServletRequest 
	 */
	public void setRequestData( HttpServletRequest request ){
		// The TreeMap copy orders keys alphabetically, and only the first value of a repeated
		// parameter is kept, so a=1&a=2 stores a=1; entries already in requestData with the same
		// name are overwritten.
		SortedMap sMap = Collections.synchronizedSortedMap(new TreeMap( request.getParameterMap() )); 
		synchronized(sMap) {
			 Set keys = sMap.keySet(); 
			 Object[] values = keys.toArray();
			 
			 for( int i = 0; i < keys.size(); i++ ){
				 String key = (String) values[i];
				 String[] value = (String[] ) sMap.get( key );
				 requestData.put( key, value[0] );
			 }
		}
	}
	
	/**
	 * 요청 데이터를 추가합니다.
	 */
	public void addRequestData(String key, String value){
		requestData.put(key, value);
	}
	
	/**
	 * 요청 전문을 생성하여 FENMETOR 서버로 전송하고 응답을 resultData로 파싱합니다.<br>
	 * 서버 통신 중 오류가 나면 망취소를 요청합니다.
	 */
	public void requestAction() {
		String requestMessage = "";
		String resultMessage = "";
		
		// Set on every call before any check, so an ErrorMsg value supplied by the caller is
		// replaced by the module info.
		requestData.put("ErrorMsg", FenmeTorUtils.getFenmetorModuleInfo());
		System.out.println("00000");
		// actionType 확인
		if( isOk ) {
			System.out.println("111111");
			try {
				// A missing actionType reaches setActionType as null and ends in JL10.
				setActionType((String) requestData.get("actionType"));
				System.out.println("2222222");
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\u0136\ufffd\ufffd\ufffd\ufffd \u00fc\u0169 :: \ufffd\ufffd\ufffd\ufffd");
				log.info(temp.toString());
			} catch (Exception e) {
				// Only setActionType's null check throws FENMETOR_10. Any other failure, including
				// one from logging, maps to JL11.
				if("FENMETOR_10".equals(e.getMessage())){
					resultData.put("ResultCode", "JL10");
					resultData.put("ResultMsg", "actionType \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL10] actionType \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");
					log.error(temp.toString());
				} else {
					resultData.put("ResultCode", "JL11");
					resultData.put("ResultMsg", "\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0136\ufffd\ufffd\ufffd\u0370\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL11] \ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0136\ufffd\ufffd\ufffd\u0370\ufffd \ufffd\u07f8\ufffd\u01fe\ufffd\ufffd\ufffd\u03f4\ufffd.");
					log.error(temp.toString());
				}
				isOk = false;
			}
		}
		
		if( isOk ) {
			try {
				System.out.println("33333");
				// The encoded text is kept in requestMessage, while the send below builds its own
				// form body from requestData through makeParam.
				requestMessage = makeRequestText(requestData);
				System.out.println("44444");
			} catch(Exception e) {
				e.printStackTrace();
				
				resultData.put("ResultCode", "JL20");
				resultData.put("ResultMsg", "\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
				isOk = false;
				
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL20] \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
				log.error(temp.toString());
			}
		}
		
		if( isOk ) {
			try {
				System.out.println("55555");
				// A non-200 reply comes back as FAIL_<status> with JL34 already stored and no
				// cancel; a socket timeout stores JL33 and rethrows, so control lands in the
				// cancel branch below.
				resultMessage = connectToServer();
				System.out.println("66666");
				if(resultMessage.startsWith("FAIL")) {
					isOk = false;
				} else {
					temp = new StringBuffer();
					temp.append(pid).append("PGWEB \ufffd\ufffd\ufffd :: \ufffd\ufffd\ufffd\ufffd");
					log.info(temp.toString());
				}
			} catch(Exception e) {
				// 망취소 전문 
				WebParamsCrypto crypto = new WebParamsCrypto((String)requestData.get("EncodeKey"));
				
				// Points the next send at cancelUrl and turns the same request map into a cancel:
				// actionType CL0, the mall IP as CancelIP, the decrypted amount as CancelAmt, and
				// PartialCancelCode 0.
				this.serviceUrl = this.cancelUrl;
				requestData.put("actionType", "CL0");
				requestData.put("CancelIP", FenmeTorUtils.nullChk((String) requestData.get("MallIP")));
				requestData.put("CancelAmt", crypto.decrypt((String)requestData.get("Amt")));
				requestData.put("CancelMsg", "NICE_NET_CANCEL");
				requestData.put("PartialCancelCode", "0");
				
				// JL32 stands when the cancel reply is accepted; any exception while building or
				// sending the cancel turns it into JL33.
				String resultCode = "JL32";
				String resultMsg = "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd. (NET_CANCEL)";
				
				try {
					requestMessage = makeRequestText(requestData);
					resultMessage = connectToServer();
					// a non-200 answer (FAIL_) is a failed cancel, as a thrown exception is
					if (resultMessage.startsWith("FAIL")) throw new Exception(resultMessage);
				} catch(Exception ee) {
					log.error("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd : " + ee.getMessage());
					ee.printStackTrace();
					
					resultCode = "JL33";
					resultMsg = "\ufffd\ufffd\u01ae\ufffd\ufffd\ufffd\ufffd \ufffd\u04be\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd. \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0177\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0775\ufffd\ufffd \u022e\ufffd\ufffd\ufffd\ufffd\ufffd\u05bd\u02bd\u00ff\ufffd.";
				}

				// These replace whatever code connectToServer stored during the failed send, so
				// the caller sees only JL32 or JL33 from this branch.
				resultData.put("ResultCode", resultCode);
				resultData.put("ResultMsg", resultMsg);
				isOk = false;
			}
		}
		
		if( isOk ){
			try{
				System.out.println("77777");
				// 결제 결과 및 응답메세지 파싱
				parseResult(resultMessage);
				
				temp = new StringBuffer();
				temp.append(pid).append("\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \u00f3\ufffd\ufffd :: \ufffd\ufffd\ufffd\ufffd");
				log.info(temp.toString());
			} catch(Exception e) {
				// FENMETOR_41 comes only from a null reply; a malformed segment, for example one
				// without '=', fails inside parseResult and maps to JL40.
				if("FENMETOR_41".equals(e.getMessage())){
					resultData.put("ResultCode", "JL41");
					resultData.put("ResultMsg", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL41] \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
					log.error(temp.toString());
				} else {
					resultData.put("ResultCode", "JL40");
					resultData.put("ResultMsg", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
					
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL40] \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
					log.error(temp.toString());
				}
				isOk = false;
			}
		}
		
		// Reached only when every stage passed; the logged ResultCode and ResultMsg are then
		// whatever the server reply put into resultData.
		if( isOk ){
			// 로그 Result 완료
			temp = new StringBuffer();
			temp.append(pid).append("RESULT :: [").append( resultData.get("ResultCode") );
			temp.append("] ").append( resultData.get("ResultMsg") );
			
			log.info(temp.toString());
			
			temp = new StringBuffer();
			temp.append(pid).append("End FenmeTor");
			log.info(temp.toString());
		}
	}
	
	/**
	 * 인증 결과 데이터중 필요한 필드만을 선택해서 받을 수 있습니다.
	 */
	public String getResultData(String key){
		// Both a missing key and a stored null give "", so callers never receive null from this
		// method.
		if( resultData.get(key) == null)
			return "";
		else
			return (String) resultData.get(key);
	}
	
	/**
	 * actionType에 따라 Properties의 MMS_URL 뒤에 붙일 경로를 정해 연결할 URL을 세팅하는 함수
	 * @param actionType 
	 */
	private void setActionType(String actionType) throws Exception {
		if (actionType == null) {
			throw new Exception("FENMETOR_10");
		}
		
		StringBuffer builder = new StringBuffer();
		// MMS_URL is the base, so REG gives MMS_URL + "/pharm/inf/reg.jsp"; an actionType outside
		// the five listed leaves serviceUrl as the bare base without throwing.
		builder.append(niceProps.getProperty("MMS_URL"));
		System.out.println("actionType : " + actionType);
		
		if ("REG".equals(actionType)){ 
			builder.append("/pharm/inf/reg.jsp");
			
			temp = new StringBuffer();
			temp.append(pid).append("\ufffd\ufffd type :: \ufffd\u0c79 + \ufffd\u0c79\ufffd\u06b5\ufffd + \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd");
			log.info(temp.toString());
		}else if ("CHG".equals(actionType)){ 
			builder.append("/pharm/inf/chg.jsp");
			
			temp = new StringBuffer();
			temp.append(pid).append("\ufffd\ufffd type :: \ufffd\u0c79 \ufffd\ufffd\ufffd\ufffd");
			log.info(temp.toString());
		}else if ("PHARMCD_CAN".equals(actionType)){ 
			builder.append("/pharm/inf/pharmcd_can.jsp");
			
			temp = new StringBuffer();
			temp.append(pid).append("\ufffd\ufffd type :: \ufffd\u0c79\ufffd\u06b5\ufffd \ufffd\ufffd\ufffd\ufffd");
			log.info(temp.toString());
		}else if ("SALES_ADD".equals(actionType)){ 
			builder.append("/pharm/inf/sales_add.jsp");
			
			temp = new StringBuffer();
			temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd");
			log.info(temp.toString());
		}else if ("SALES_DEL".equals(actionType)){ 
			builder.append("/pharm/inf/sales_del.jsp");
			
			temp = new StringBuffer();
			temp.append(pid).append("\ufffd\ufffd type :: \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd");
			log.info(temp.toString());
			System.out.println(temp.toString());
		}
		serviceUrl = builder.toString();
	}

	/**
	 * 요청 데이터(requestData)를 key=value& 형태의 전송 데이터 문자열로 만드는 함수
	 * @param requestData 
	 * @return 요청 데이터 문자열
	 */
	private String makeRequestText(HashMap requestData) throws Exception {
		temp = new StringBuffer();
		temp.append(pid).append("\ufffd\u06fd\ufffd \ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd ===============");
		log.info(temp.toString());
		
		StringBuffer data = new StringBuffer();
		
		// HashMap iteration order is unspecified, so the pair order in the text can vary; each
		// pair ends with '&', so {b=x y} gives b=x+y&, and a null value makes the encoder throw,
		// which requestAction reports as JL20.
		Set keySet = requestData.keySet();
		
		Object[] values = keySet.toArray();
		String key = "";
		String value = "";
		
		for(int i = 0; i < keySet.size(); i++){
			key = (String) values[i];
			value = (String) requestData.get(key);
			// 요청 값(카드 정보, 비밀번호, EncodeKey)은 출력하지 않음
			String logValue = "****";
			System.out.println("key : " + key + " value : " + logValue);
			data.append(key).append("=");
			data.append(URLEncoder.encode(value,"euc-kr")).append("&");
			
			temp = new StringBuffer();
			temp.append(pid).append(" - ").append(key);
			temp.append(" : ").append(logValue);
			log.debug(temp.toString());
		}
		log.info(pid + "\ufffd\ufffd \ufffd\ufffd :: \ufffd\ufffd\ufffd\ufffd");
		log.info(pid + "\ufffd\u06fd\ufffd \ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd=============");
		return data.toString();
	}

	/**
	 * 요청 URL로 요청 데이터를 포함해서 요청합니다.
	 * @return 응답 전문
	 */
	private String connectToServer() throws Exception {
		// Sends requestData as form fields to serviceUrl, allowing 5 s to connect and 25 s between
		// reads, and returns the trimmed body on status 200.
		String returnStr = null;
		
		HttpClient client = new HttpClient();
		
		// Timeout 설정
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5 * 1000);
		client.getHttpConnectionManager().getParams().setSoTimeout(25 * 1000);
		
		System.out.println("serviceUrl : " + serviceUrl);
		PostMethod postMethod = new PostMethod(serviceUrl);
		
		NameValuePair[] params = makeParam(); 
		
		// The header is set before the body, so the form content is declared as EUC-KR.
		postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=EUC-KR");
		postMethod.setRequestBody(params);
		int statusCode = 0;
		
		try {
			try {
				statusCode = client.executeMethod(postMethod);
			} catch (SocketTimeoutException ste) {
				
				resultData.put("ResultCode", "JL33");
				resultData.put("ResultMsg", "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.(Connect fail)");
				isOk = false;
				
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL33] PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
				log.error(temp.toString());
				
				// Rethrown after JL33 is stored so that requestAction's catch starts the cancel
				// request.
				throw ste;
			}
			
			if (statusCode != HttpStatus.SC_OK) {

				resultData.put("ResultCode", "JL34");
				resultData.put("ResultMsg", "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.(Connect fail)");
				isOk = false;
				
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL34] PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd. [" + statusCode + "]");
				log.error(temp.toString());
				log.error(returnStr);
				
				// Returning FAIL_ plus the status, for example FAIL_500, signals the failure
				// without an exception, so requestAction ends without sending a cancel.
				return "FAIL_"+statusCode;
			}
			
			returnStr = postMethod.getResponseBodyAsString();
			log.info("\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd OK");
		} catch(Exception e){
			throw e;
		} finally {
			// Runs on every path, including the FAIL_ return and rethrown exceptions, so the
			// pooled connection is always given back.
			postMethod.releaseConnection();
		}
		
		return returnStr.trim();
	}
	
	/**
	 * Builds one form pair per requestData key and sends "" for a null value; the array is sized
	 * from the key count before iterating, so requestData must not change while this runs.
	 */
	private NameValuePair[] makeParam() throws Exception {
		Set keySet = requestData.keySet();

		NameValuePair[] params = new NameValuePair[keySet.size()];

		Iterator iter = keySet.iterator();

		int i = 0;
		while (iter.hasNext()) {

			String keyString = (String) iter.next();

			String value = "";
			if (requestData.get(keyString) != null) {
				value = (String) requestData.get(keyString);
			}
			params[i] = new NameValuePair(keyString, value);
			i++;
		}
		return params;
	}

	/**
	 * 요청 URL로 요청 데이터를 포함해서 요청합니다.
	 * @return 응답 전문
	 */
	private String connectToServer(String data) throws Exception {
		// Variant sender over HttpURLConnection that writes the given pre-encoded text as the body
		// with 5 s connect and read timeouts; a non-200 code returns FAIL_<code>, while any
		// exception stores JL30 and is rethrown.
		HttpURLConnection connection = null;
		PrintWriter pw = null;
		BufferedReader resultReader = null;
		
		URL url = null;
		String returnStr = null;
		
		try{
			url = new URL(serviceUrl);
			temp = new StringBuffer();
			temp.append(pid).append("PG \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd :: ").append(serviceUrl);
			log.info(temp.toString());
			
			connection  = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			
			// The writer has no explicit charset, so it relies on the data being plain ASCII, as
			// URL-encoded text from makeRequestText is.
			pw = new PrintWriter(connection.getOutputStream());
			pw.write(data);
			pw.flush();
			
			int responseCode = connection.getResponseCode();
			
			temp = new StringBuffer();
			temp.append(pid).append("\ufffd\ufffd\ufffd\ufffd\ufffd\u03ba\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd : ").append(responseCode);
			log.info(temp.toString());
			
			if(responseCode != HttpURLConnection.HTTP_OK) {
				return "FAIL_"+responseCode;
			}
			
			resultReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "euc-kr"));
			
			StringBuffer buf = new StringBuffer();
			String readString = null;
			
			while((readString=resultReader.readLine()) != null) {
				// Each line gets "\n" appended; the trim on return removes only the final one and
				// any surrounding spaces.
				buf.append(readString + "\n");
			}
			
			returnStr = buf.toString();
		} catch(Exception e){
			resultData.put("ResultCode", "JL30");
			resultData.put("ResultMsg", "PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
			isOk = false;
			
			temp = new StringBuffer();
			temp.append(pid).append("RESULT :: [JL30] PGWEB\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.");
			log.error(temp.toString());
			throw e;
		} finally {
			if(connection != null)
				connection.disconnect();
			else if(pw != null)
				pw.close();
			else if(resultReader != null){
				try{
					 resultReader.close(); 
				}catch(Exception e) { 
					e.printStackTrace(); 
				}
			}
		}
		return returnStr.trim();
	}

	/**
	 * '|'로 구분된 key=value 응답 문자열을 파싱하여 resultData에 저장합니다.
	 */
	private void parseResult(String resultMessage) throws Exception {
		if (resultMessage == null) { 
			throw new Exception("FENMETOR_41"); 
		}
		
		temp = new StringBuffer();
		temp.append(pid).append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd [").append(resultMessage).append("]");
		log.info(temp.toString());
		
		// split takes a regex, so the bar is escaped; trailing empty segments are dropped, but an
		// empty segment in the middle, as in A=1||B=2, has no '=' and makes the substring below
		// throw.
		String[] parsedArr = resultMessage.split("\\|");
		
		temp = new StringBuffer();
		temp.append(pid).append("\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd ===============");
		log.info(temp.toString());
		for (int i = 0; i < parsedArr.length; i++) {
			// Splits at the first '=' only, so A=x=y gives key A and value x=y.
			String key = parsedArr[i].substring(0, parsedArr[i].indexOf("="));
			String value = parsedArr[i].substring(parsedArr[i].indexOf("=")+1);
			
			temp = new StringBuffer();
			temp.append(pid).append(" - ").append(key);
			temp.append(" : ").append(value);
			log.debug(temp.toString());
			
			// A key repeated later in the reply overwrites the earlier value.
			resultData.put(key, value);
		}
	}
	
	/**
	 * mid, 서비스 코드, 현재 시각으로 거래고유번호를 생성하여 반환하는 함수입니다.
	 * @param mid
	 * @param svcCd
	 * @return 거래고유번호
	 */
	@SuppressWarnings("unused")
	private String generateTID(String mid, String svcCd) {
		// Joins mid, the two-digit service code, "01", the yyMMddHHmmss time, and four digits of
		// nanoTime, so the result is 20 characters longer than mid.
		long mills = System.currentTimeMillis();
		long nano = System.nanoTime();

		SimpleDateFormat sdfyyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
		
		String nanoDigits = String.valueOf(nano);
		int len = nanoDigits.length();

		StringBuffer sb = new StringBuffer();
		sb.append(mid);
		sb.append(getSvcCd(svcCd));
		sb.append("01");
		sb.append(sdfyyMMddHHmmss.format(new Date(mills)));
		// Takes the ninth-last through sixth-last digits; with nano 123456789012 (length 12) this
		// is substring(3, 7) = "4567", and a nanoTime with fewer than nine digits would throw
		// here.
		sb.append(nanoDigits.substring(len - 9, len -9 + 4));

		return sb.toString();
	}
	
	/**
	 * 결제수단에 따른 서비스 코드
	 * @param svcCd 서비스 코드(지불방법)
	 */
	private String getSvcCd(String svcCd) {
		// CELLPHONE and MOBILE_BILLING share 05, and any other value, null included, falls through
		// to 00.
		if("CARD".equals(svcCd)){
			return "01";
		} else if("BANK".equals(svcCd)){
			return "02";
		} else if("VBANK".equals(svcCd)){
			return "03";
		} else if("CELLPHONE".equals(svcCd)){
			return "05";
		} else if("MOBILE_BILLING".equals(svcCd)){
			return "05";
		} else {
			return "00";
		}
	}	
}
