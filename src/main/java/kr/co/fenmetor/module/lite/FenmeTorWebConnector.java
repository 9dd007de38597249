/*
 * Sends merchant payment, cancellation and related requests to a remote payment server as HTTP
 * POSTs and turns its pipe-delimited reply into a key/value result map. A caller first calls
 * setFenmeTorHome (with setLogHome before it if needed) to load settings and the logger, then
 * fills requestData with setRequestData or addRequestData, runs requestAction, and reads values
 * back with getResultData. requestAction runs its steps in a fixed order: refund-data decryption
 * or TID generation, endpoint selection, message build, POST, then reply parsing. Each step runs
 * only while the shared isOk flag is still true, so the first failure leaves its code in
 * resultData and the later steps are skipped. If the POST throws, requestNetCancel reuses the same
 * requestData to send a cancel for the TID just sent.
 */
package kr.co.fenmetor.module.lite;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kr.co.fenmetor.crypt.NiceCryptoUtils;
import kr.co.fenmetor.crypt.NoSuchAlgorithmException;
import kr.co.fenmetor.crypt.NoSuchProviderException;
import kr.co.fenmetor.module.lite.util.FenmeTorLogUtil;
import kr.co.fenmetor.module.lite.util.FenmeTorProperties;
import kr.co.fenmetor.module.lite.util.FenmeTorUtils;
import kr.co.fenmetor.module.lite.util.WebParamsCrypto;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * PG서버측과 통신 하는 클래스
 */
public class FenmeTorWebConnector  {

    /**
     * Stays null until setFenmeTorHome builds it, and most methods call it without a null check,
     * so setFenmeTorHome must succeed first.
     */
    private Logger log;

    /**
     * 웹통신 주소
     */
    private String serviceUrl;

    /**
     * 요청 전문
     */
    private HashMap requestData;
    /**
     * 응답 전문
     */
    private HashMap resultData;
    /**
     * 가맹점 설정 정보
     */
    private FenmeTorProperties niceProps;
    /**
     * 특정 상황에서 진행 여부를 구분할 변수
     */
    private boolean isOk = true;
    /**
     * 로그에 사용할 파라메터 ID 값
     */
    private String pid;
    /**
     * 취소 URL
     */
    private String cancelUrl;
    /**
     * 로그홈
     */
    private String logHome;
    /**
     * 로그용 임시 StringBuffer
     */
    private StringBuffer temp;

    /**
     * Connect timeout in milliseconds for the first POST attempt. The net-cancel retry passes
     * 20000 instead, and the read timeout stays fixed at 25000 in connectToServer.
     */
    private static int CONNECT_TIME_OUT = 15000;

    public FenmeTorWebConnector() {
        requestData = new HashMap();
        resultData = new HashMap();
        // Fetched once per instance and put in front of each log line this instance writes.
        pid = FenmeTorUtils.getPID();
    }

    /**
     * logHome set
     */
    public void setLogHome(String logPath) {
        // Takes effect only if called before setFenmeTorHome, because that method fills in path +
        // "/log" only while logHome is still null.
        this.logHome = logPath;
    }

    /**
     * FenmeTor BaseDir set
     * - FenmeTorProperties 객체 생성
     * - 로거 설정
     */
    public void setFenmeTorHome(String path) {
            // If the settings fail to load, niceProps stays null and JL01 is recorded with isOk
            // false. requestAction then skips every step, including the ones that would read
            // niceProps.
            try {
                niceProps = new FenmeTorProperties(path);
            } catch (Exception e) {
                resultData.put("ResultCode", "JL01");
                resultData.put("ResultMsg", "FenmeTorHome directory 설정 오류입니다.");
                isOk = false;
            }

            if (isOk) {
                if (logHome == null) {
                    // Default log directory. For example, path "/opt/pg" gives "/opt/pg/log".
                    logHome = path + "/log";
                }
                try {
                    // LOG_SEVERITY from the loaded settings sets the log level. If this fails, log
                    // stays null, JL02 is recorded, and the start line below is skipped.
                    log = FenmeTorLogUtil.getInstance().getLogger("FenmeTor", logHome, niceProps.getProperty("LOG_SEVERITY"));
                } catch (Exception e) {
                    e.printStackTrace();
                    resultData.put("ResultCode", "JL02");
                    resultData.put("ResultMsg", "로그 설정 중 오류가 발생했습니다.");
                    isOk = false;
                }

                temp = new StringBuffer();
                temp.append(pid).append("Start FenmeTor ( VERSION : ");
                temp.append(FenmeTorUtils.getFenmeTorVersion()).append(" ) ");
                if (log != null) {
                    log.info(temp.toString());
                }
            }

    }

    /**
     * 가맹점이 설정한 전문을 키 순서(문자열 자연 순서)로 정렬하여 requestData에 담음<br>
     * 파라메터 값이 여러 개인 경우 첫 번째 값만 사용
     *
     * @param request 가맹점에서 설정한 전문(HttpServletRequest)
     */
    public void setRequestData(HttpServletRequest request) {
        // The TreeMap orders the parameters by key, but requestData is a HashMap, so that order is
        // lost once the entries are copied. Only the first value of a multi-valued parameter is
        // stored.
        SortedMap sMap = Collections.synchronizedSortedMap(new TreeMap(request.getParameterMap()));
        // The loop holds the wrapper's lock, as traversing a Collections.synchronizedSortedMap
        // requires.
        synchronized (sMap) {
            Set keys = sMap.keySet();
            Object[] values = keys.toArray();
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) values[i];
                String[] value = (String[]) sMap.get(key);
                // An entry with the same key replaces the earlier one, so a later addRequestData
                // call with the same name wins over the request parameter.
                requestData.put(key, value[0]);
            }
        }
    }

    /**
     * 파라메터 Add
     * @param key 키값
     * @param value 데이터값
     */
    public void addRequestData(String key, String value){
        // There is no null check here. A null value later makes makeRequestText throw with this
        // key as its message, which gives JL20.
        requestData.put(key, value);
    }

    /**
     * 실제 승인, 취소 등의 부분을 형성하는 부분<br>
     * 1)actionType;<br>
     * 2)전문 생성(JSP->API)<br>
     * 3)서버 접속(API->PGWEB)<br>
     * 4)결과 데이터 파싱(PGWEB->API)<br>
     * 5)결과 데이터 생성(API->JSP)<br>
     *
     */
    public void requestAction() {

    	// Added to every request, so it is also sent with any net cancel that reuses requestData.
    	requestData.put("ErrorMsg", FenmeTorUtils.getFenmetorModuleInfo());

    	 // A cancel (CL0) gets no generated TID, so the merchant's own TID is sent. Refund account
    	 // details, if present, arrive encrypted and are decrypted into plain fields first.
    	 if("CL0".equals(requestData.get("actionType"))) {
         	//환불계좌 복호화
         	String refundData = 	(String)requestData.get("RefundData");
         	String merchantKey = 	(String)requestData.get("EncodeKey");

         	// Fixed 16-byte IV, used with the first 16 characters of EncodeKey as the SEED key.
         	String iv = "1234567890123456";

         	// A missing or empty RefundData skips decryption, so a cancel without refund details
         	// goes straight to endpoint selection.
         	if(refundData == null || refundData.length() < 1){
         		refundData = "";
         	}

         	byte[] byteHex = null;
         	byte[] decByte = null;
         	String decMessage ="";

         	if(isOk && !"".equals(refundData)) {
         		try{
         			// RefundData is a hex string. For example, "0A1B" becomes the two bytes 0x0A
         			// and 0x1B.
         			byteHex = Hex.decodeHex(refundData.toCharArray());
         		} catch(DecoderException e) {
         			log.info(pid + "환불 설정 오류" + e.getMessage());
         			resultData.put("ResultCode", "VL10");
                    resultData.put("ResultMsg", "복호화 실패 오류");
                    isOk = false;
         		}

         		try{
         			// An EncodeKey that is null or shorter than 16 characters throws here and is
         			// caught below as VL10.
         			decByte = NiceCryptoUtils.symDecrypt("SEED", "CBC", "PKCS", merchantKey.substring(0, 16).getBytes(), iv.getBytes(), byteHex);
         			if(decByte != null){
         				decMessage = new String(decByte);
         				// The decrypted text uses the same key=value|key=value layout as a server
         				// reply, so parseResult is reused and its fields land in resultData for
         				// the moment.
         				parseResult(decMessage);

         				requestData.put("RefundAcctNm", resultData.get("RefundAcctNm"));
         				requestData.put("RefundAcctNo", resultData.get("RefundAcctNo"));
         				requestData.put("RefundBankCd", resultData.get("RefundBankCd"));
         				log.info(pid + "환불 계좌주: " + resultData.get("RefundAcctNm"));
         				// resultData is replaced so the decrypted account fields are not returned
         				// to the caller alongside the server's reply fields.
         				resultData = new HashMap();
         			}
         		} catch(NoSuchAlgorithmException e) {
         			log.info(pid + "복호화 오류" + e.getMessage());
         			resultData.put("ResultCode", "VL10");
                    resultData.put("ResultMsg", "복호화 실패 오류");
                    isOk = false;
         		} catch(NoSuchProviderException e) {
         			log.info(pid + "환불 설정 오류" + e.getMessage());
         			resultData.put("ResultCode", "VL10");
                    resultData.put("ResultMsg", "복호화 실패 오류");
                    isOk = false;
         		} catch (Exception e) {
         			log.info(pid + "환불 설정 오류" + e.getMessage());
         			resultData.put("ResultCode", "VL10");
                    resultData.put("ResultMsg", "복호화 실패 오류");
                    isOk = false;
         		}

         	}
        } else if(!"ESCROW".equals(requestData.get("PayMethod")) &&
    			 !"CARD_CAPTURE".equals(requestData.get("PayMethod"))) {
         /*
          * 가맹점에서 TID를 생성했으면 TID를 덮어쓴다!!
          */
         String tid = "";
         // Any TID the merchant set is replaced here. ESCROW and CARD_CAPTURE keep the TID
         // supplied in the request.
         if (isOk) {
			 try {
				// Product code "01" is passed in, but genTIDforBatch swaps in "16" for BILL and
				// BILLKEY.
				tid = genTIDforBatch((String)requestData.get("MID"), (String)requestData.get("PayMethod"), "01");
			} catch (Exception e) {
		    	// Reached only if genTIDforBatch is interrupted during its 1 ms sleep. The
		    	// fallback TID has the same length but a random 4-digit tail.
		    	tid = generateTID((String)requestData.get("MID"), (String)requestData.get("PayMethod"));
			}
             requestData.put("TID", tid);
             log.info(pid + "GENERATE TID : " + requestData.get("TID"));
         }
    	 }
         /*
          * actionType 설정
          */
         String requestMessage = "";
         String resultMessage = "";
         if (isOk) {
             try {
                 // Concatenating with "" turns a missing PayMethod into the text "null", which
                 // then selects the default payProcess.jsp endpoint. This call also sets
                 // cancelUrl, which requestNetCancel needs later.
                 setActionType((String) requestData.get("actionType"), "" + requestData.get("PayMethod"));
                 temp = new StringBuffer();
                 temp.append(pid).append("파라메터 체크 :: 정상");
                 log.info(temp.toString());
             } catch (Exception e) {
                 // setActionType throws FENMETOR_10 only for a null actionType. Anything else it
                 // throws is reported as JL11.
                 if ("FENMETOR_10".equals(e.getMessage())) {
                     resultData.put("ResultCode", "JL10");
                     resultData.put("ResultMsg", "actionType 설정이 잘못되었습니다.");
                     temp = new StringBuffer();
                     temp.append(pid).append("RESULT :: [JL10] actionType 설정이 잘못되었습니다.");
                     log.error(temp.toString());
                 } else {
                     resultData.put("ResultCode", "JL11");
                     resultData.put("ResultMsg", "요청페이지 파라메터가 잘못되었습니다.");
                     temp = new StringBuffer();
                     temp.append(pid).append("RESULT :: [JL11] 요청페이지 파라메터가 잘못되었습니다.");
                     log.error(temp.toString());
                 }
                 isOk = false;
             }
         }
         /*
          * 전문 생성
          */
         if (isOk) {
             try {
                 // connectToServer does not post this string; it builds its own form pairs from
                 // requestData. A null value here throws with its key as the message, and that key
                 // appears in the JL20 text.
                 requestMessage = makeRequestText(requestData);
             } catch (Exception e) {
            	 e.printStackTrace();
                 resultData.put("ResultCode", "JL20");
                 resultData.put("ResultMsg", " 전문생성 중 [ " + e.getMessage() + " ] 에서 오류가 발생하였습니다.");
                 isOk = false;
                 temp = new StringBuffer();
                 temp.append(pid).append("RESULT :: [JL20] 전문생성 중 [ " + e.getMessage() + " ] 에서 오류가 발생하였습니다.");
                 log.error(temp.toString());
             }
         }
         /*
          * PG서버 접속
          */
         if (isOk) {
             try {
            	 // A non-200 status comes back as "FAIL_<status>", with JL34 already in resultData
            	 // and isOk already false, and it triggers no net cancel. Only a thrown exception,
            	 // such as a read timeout, leads to the cancel below.
            	 resultMessage = connectToServer();
                 if (resultMessage.startsWith("FAIL")) {
                     isOk = false;
                 } else {
                     temp = new StringBuffer();
                     temp.append(pid).append("PGWEB 통신 :: 정상");
                     log.info(temp.toString());
                 }
             } catch (Exception e) {

            	 // Sends a cancel for the TID just posted, since the server may have processed the
            	 // request even though no usable reply arrived. The code set here overwrites any
            	 // JL35 that connectToServer wrote.
            	 boolean netCancelFlag = requestNetCancel();

            	 if(netCancelFlag) {
		           resultData.put("ResultCode", "JL32");
		           resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다. (NET_CANCEL)");
            	 } else {
            		resultData.put("ResultCode", "JL33");
 		            resultData.put("ResultMsg", "네트웍이 불안정으로 승인 실패하였습니다. 결제가 비 정상 처리 될 수 있으니 거래내역을 반드시 확인해주십시오.");
            	 }
                 isOk = false;
             }
         }

         /*
          * 전문 결과 파싱
          */
         if (isOk) {

             try {
                 temp = new StringBuffer();
                 temp.append(pid).append("수신 전문 처리 :: 정상");
                 log.info(temp.toString());
                 // Each "key=value" piece of the reply becomes one resultData entry, added to
                 // whatever is already in the map.
                 parseResult(resultMessage);
             } catch (Exception e) {
                 // FENMETOR_41 is thrown only for a null reply. Any other parse error, such as a
                 // piece with no "=", gives JL40.
                 if ("FENMETOR_41".equals(e.getMessage())) {
                     resultData.put("ResultMsg", "JL41");
                     resultData.put("ResultMsg", "응답전문이 없습니다.");
                     temp = new StringBuffer();
                     temp.append(pid).append("RESULT :: [JL41] 응답전문이 없습니다.");
                     log.error(temp.toString());
                 } else {
                     resultData.put("ResultCode", "JL40");
                     resultData.put("ResultMsg", "응답전문 처리 중 오류가 발생하였습니다.");
                     temp = new StringBuffer();
                     temp.append(pid).append("RESULT :: [JL40] 응답전문 처리 중 오류가 발생하였습니다.");
                     log.error(temp.toString());
                 }
                 isOk = false;
             }
         }

         // The summary and end lines are written only when every step succeeded.
         if (isOk) {
             temp = new StringBuffer();
             log.info(pid + "TID : " + resultData.get("TID"));
             temp.append(pid).append("RESULT : [").append(resultData.get("ResultCode"));
             temp.append("] ").append(resultData.get("ResultMsg"));
             log.info(temp.toString());
             temp = new StringBuffer();
             temp.append(pid).append("End FenmeTor");
             log.info(temp.toString());
         }

    }

    /**
     * 망상취소 요청
     * 1차 전문 요청 실패 시 재요청하며, 재요청 시 연결 타임아웃이 더 길다
     * @return 망상취소 요청 성공 여부
     */
	public boolean requestNetCancel() {

		// Built up front so that an encrypted Amt can be decrypted with the merchant's EncodeKey.
		WebParamsCrypto crypto = new WebParamsCrypto((String)requestData.get("EncodeKey"));
        // setActionType sets cancelUrl, and it runs before any connectToServer call in
        // requestAction, so cancelUrl is already set when this method is reached from there.
        serviceUrl = cancelUrl;
        // requestData is changed in place, turning the original request into a cancel for the same
        // TID. Afterwards the map no longer holds the original actionType, nor the original
        // PayMethod for BILL.
        requestData.put("actionType", "CL0");
        requestData.put("CancelIP", FenmeTorUtils.nullChk((String) requestData.get("MallIP")));

        // An Amt made only of digits is copied as is. A missing Amt becomes the text "null", fails
        // this check and aborts the cancel. Any other value is treated as encrypted and decrypted.
        if(isNumeric("" + requestData.get("Amt"))) {
        	requestData.put("CancelAmt", requestData.get("Amt"));
        } else {

        	if(requestData.get("Amt") == null) {
        		log.error("NETCANCEL 상품금액 오류 : Amt="+requestData.get("Amt"));
        		return false;
        	} else {
        		requestData.put("CancelAmt", crypto.decrypt( (String)requestData.get("Amt") ) );
        	}
        }

        requestData.put("CancelMsg", "NICE_NET_CANCEL");
        requestData.put("PartialCancelCode", "0");
        requestData.put("NetCancelCode", "1");
	    if("BILL".equals(requestData.get("PayMethod"))) {
        	requestData.put("PayMethod", "CARD");
        }
	    String msg = "";

        try {
        	msg ="망상취소 요청 : "+ requestData.get("TID");
        	log.error(msg);
        	// The returned text is discarded. The call throws only if some value is null, which
        	// sends control to the retry branch.
        	makeRequestText(requestData);
        	String reply = connectToServer();
        	if (reply.startsWith("FAIL")) throw new Exception(reply);
        	msg ="망상취소 요청 성공 : "+ requestData.get("TID");
        	log.error(msg);
        } catch(Exception ee) {
        	msg ="망상취소 1차 실패 : "+ requestData.get("TID");
        	log.error(msg);
        	try {
	            msg = "망상취소 재 요청 : "+ requestData.get("TID");
	            log.error(msg);
	            makeRequestText(requestData);
	                // The second try uses a 20000 ms connect timeout instead of 15000. A "FAIL_"
	                // reply is turned into an exception, so a non-200 status also counts as a
	                // failed attempt.
	                String reply = connectToServer(20000);
	                if (reply.startsWith("FAIL")) throw new Exception(reply);
	                msg = "망상취소 재 요청 성공 : "+ requestData.get("TID");
	                log.error(msg);
	        } catch (Exception e) {
        		// Both attempts failed. The messages from both exceptions are logged together, and
        		// returning false makes requestAction report JL33.
        		msg = "망상취소 오류 : "+ ee.getMessage() + " / " + e.getMessage();
        		log.error(msg);
        		ee.printStackTrace();
	            return false;
	        }
        }

        return true;
	}

    /**
     * HashMap(resultData)에서 원하는 Key 값의 결과를 받아옴
     */
    public String getResultData(String key) {
        // A missing key gives an empty string rather than null.
        if (resultData.get(key) == null) {
            return "";
        } else {
            if("Amt".equals(key)) {
                if(resultData.get(key) == null || "null".equals(resultData.get(key)) || "".equals(resultData.get(key))) {
                    return "0";
                } else {
                    // Amt is parsed to drop leading zeros, so "000001004" returns "1004". A
                    // non-digit value, or one beyond int range, throws NumberFormatException.
                    return "" + Integer.parseInt("" + resultData.get(key));
                }
            } else {
                // Other values are returned as stored. Every value this class puts into resultData
                // is a String.
                return (String) resultData.get(key);
            }
        }
    }

    /**
     * 액션 타입 설정
     */
    private void setActionType(String type, String paymethod) throws Exception {
        // Checked before anything else, so a null actionType never touches niceProps.
        if (type == null) {
            throw new Exception("FENMETOR_10");
        }

        StringBuffer builder = new StringBuffer();
        // FENMETOR_URL is the base for every endpoint. A path is appended below only for CL0 and
        // PY0, so any other type posts to the bare base URL.
        builder.append(niceProps.getProperty("FENMETOR_URL"));
        // cancelUrl is always the general cancel page, even when the current request is a card ARS
        // cancel.
        cancelUrl = niceProps.getProperty("FENMETOR_URL") + "/lite/cancelProcess.jsp";

        log.debug("type : " + type + "  paymethod : " + paymethod);

        if ("CL0".equals(type)) {

        	if("CARD_ARS_DEL".equals(paymethod)) {
        		builder.append("/lite/cardArsCancelProcess.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 신용카드 ARS 취소");
                log.info(temp.toString());
        	} else {
        		builder.append("/lite/cancelProcess.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 취소 요청");
                log.info(temp.toString());
        	}


        } else if ("PY0".equals(type)) {
            if ("CASHRCPT".equals(paymethod)) {
                builder.append("/lite/cashReceiptProcess.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 현금영수증 요청");
                log.info(temp.toString());
            } else if ("BILL".equals(paymethod)) {
                builder.append("/lite/billingProcess.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 빌링 요청");
                log.info(temp.toString());
            } else if ("BILLKEY".equals(paymethod)) {
                builder.append("/lite/billkeyProcess.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 빌키 발급 요청");
                log.info(temp.toString());
            } else if ("ESCROW".equals(paymethod)) {
                builder.append("/lite/escrowProcess.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 에스크로 요청");
                log.info(temp.toString());
            } else if ("MOBILE_AUTH".equals(paymethod)) {
                builder.append("/lite/mobileAuth.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 모바일 인증 요청");
                log.info(temp.toString());
            } else if ("MOBILE_BILL".equals(paymethod)) {
                builder.append("/lite/mobileBill.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 모바일 결제 요청");
                log.info(temp.toString());
            } else if ("MOBILE_BILLING".equals(paymethod)) {
                builder.append("/lite/mobileBillingProcess.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 모바일 빌링 요청");
                log.info(temp.toString());
            } else if ("MOBILE_AUTH_REQ".equals(paymethod)) {
                builder.append("/lite/mobileConfirmRequest.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 모바일 본인인증 요청");
                log.info(temp.toString());
            } else if ("MOBILE_AUTH_RES".equals(paymethod)) {
                builder.append("/lite/mobileConfirmResult.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 모바일 본인인증 결과");
                log.info(temp.toString());
            } else if ("CARD_ARS".equals(paymethod)) {
                builder.append("/lite/cardArsProcess.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 신용카드 ARS 요청");
                log.info(temp.toString());
            } else if ("MOBILE_AUTH_NS".equals(paymethod)) {
            	builder.append("/lite/mobileAuth_NS.jsp");
            	temp = new StringBuffer();
            	temp.append(pid).append("전문 type :: 핸드폰 인증 요청");
            	log.info(temp.toString());
            } else if ("OM_SUB_INS".equals(paymethod)) {
            	builder.append("/lite/payproxy/subMallSetProcess.jsp");
            	temp = new StringBuffer();
            	temp.append(pid).append("전문 type :: 서브몰 등록");
            	log.info(temp.toString());
            } else if ("OM_SUB_PAY".equals(paymethod)) {
            	builder.append("/lite/payproxy/subMallIcheProcess.jsp");
            	temp = new StringBuffer();
            	temp.append(pid).append("전문 type :: 서브몰 지급대행 입금");
            	log.info(temp.toString());
            } else if ("LOTTE_POINT".equals(paymethod)) {
            	builder.append("/api/checkLottePoint.jsp");
            	temp = new StringBuffer();
            	temp.append(pid).append("전문 type :: 롯데포인트 조회");
            	log.info(temp.toString());
            } else if ("HPBILLKEY".equals(paymethod)) {
            	builder.append("/lite/hpBillkeyProcess.jsp");
            	temp = new StringBuffer();
            	temp.append(pid).append("전문 type :: 휴대폰 빌키발급");
            	log.info(temp.toString());
            } else if ("HPCARD_AUTH".equals(paymethod)) {
            	builder.append("/lite/hpCardAuthProcess.jsp");
            	temp = new StringBuffer();
            	temp.append(pid).append("전문 type :: 신용카드 휴대폰 빌키 인증 ");
            	log.info(temp.toString());
            } else if ("HPCARD_BILLKEY".equals(paymethod)) {
            	builder.append("/lite/hpCardBillkeyProcess.jsp");
            	temp = new StringBuffer();
            	temp.append(pid).append("전문 type :: 신용카드 휴대폰 빌키 발급");
            	log.info(temp.toString());
            } else if ("CHECK_ACCNT".equals(paymethod)) {
            	builder.append("/api/checkBankAccountAPI.jsp");
            	temp = new StringBuffer();
            	temp.append(pid).append("전문 type :: 계좌주 성명 조회");
            	log.info(temp.toString());
            } else if ("SMS_REQ".equals(paymethod)) {
            	builder.append("/api/sendSmsForETAX.jsp");
            	temp = new StringBuffer();
            	temp.append(pid).append("전문 type :: 휴대폰 SMS 전송요청");
            	log.info(temp.toString());
            } else {
                // Any PY0 pay method not listed above, including "null" for a missing one, posts
                // to the general approval page.
                builder.append("/lite/payProcess.jsp");
                temp = new StringBuffer();
                temp.append(pid).append("전문 type :: 승인 요청");
                log.info(temp.toString());
            }

        }

        // connectToServer posts to serviceUrl, and requestNetCancel later replaces it with
        // cancelUrl.
        serviceUrl = builder.toString();
        log.info(serviceUrl);

    }

    /**
     * Builds key=value& pairs with each value URL-encoded in EUC-KR, in whatever order the HashMap
     * yields. For example, {Amt=1004, MID=M1} can give "Amt=1004&MID=M1&", with a trailing
     * ampersand.
     */
    private String makeRequestText(HashMap requestData) throws Exception {
        StringBuffer data = new StringBuffer();
        Set keySet = requestData.keySet();
        Object[] values = keySet.toArray();
        for (int i = 0; i < keySet.size(); i++) {
            String key = (String) values[i];
            String value = (String) requestData.get(key);
            if (value == null) {
                throw new Exception(key);
            }

            data.append(key).append("=");
            data.append(URLEncoder.encode(value, "euc-kr")).append("&");
        }
        log.info(pid + "전문 생성 :: 정상");
        return data.toString();
    }

    private String connectToServer() throws Exception {
        // Entry point for the first attempt, using the 15000 ms connect timeout.
        return connectToServer(CONNECT_TIME_OUT);
    }

    /**
     * PG서버와 통신하는 부분
     */
    private String connectToServer(int timeout) throws Exception {
        String returnStr = null;
        // A fresh connection manager is made per call and shut down in the finally block, so no
        // connection is kept between requests.
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpClient client = new HttpClient(connectionManager);

        client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
        // The read timeout is fixed and ignores the timeout argument. Exceeding it throws
        // SocketTimeoutException.
        client.getHttpConnectionManager().getParams().setSoTimeout(25000); // 최대 25초 대기

        PostMethod postMethod = new PostMethod(serviceUrl);

        NameValuePair[] params = makeParam();

        // Declares EUC-KR as the form body's charset, the same charset makeRequestText encodes
        // with.
        postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=EUC-KR");
        postMethod.setRequestBody(params);

        int statusCode = 0;
        try {
            try {
            	statusCode = client.executeMethod(postMethod);

            } catch (SocketTimeoutException ste) {
                // A read timeout records JL35 and is rethrown, so requestAction treats it as a
                // thrown failure and starts a net cancel, which then replaces this code.
                resultData.put("ResultCode", "JL35");
                resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.(Receive timeout)");
                isOk = false;
                temp = new StringBuffer();
                temp.append(pid).append("RESULT :: [JL35] PGWEB서버 통신중 오류가 발생하였습니다.(응답시간 초과)");
                log.error(temp.toString());
                throw(ste);
            }

            if (statusCode == HttpStatus.SC_OK) {
                returnStr = postMethod.getResponseBodyAsString();

            } else {
                resultData.put("ResultCode", "JL34");
                resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.(Connect fail)");
                isOk = false;
                temp = new StringBuffer();
                temp.append(pid).append("RESULT :: [JL34] PGWEB서버 통신중 오류가 발생하였습니다. [" + statusCode + "]");
                log.error(temp.toString());
                // This return is inside the try block, so the finally block still shuts the
                // manager down.
                return "FAIL_" + statusCode ;
            }

        } catch (Exception e) {
            StringBuffer sb = new StringBuffer();
            StackTraceElement[] trace = e.getStackTrace() ;
            for( int i = 0 ; i < trace.length ; i++ )
            {
                sb.append( trace[i] ).append( "\n" );
            }
            // Every exception, including the rethrown timeout, is logged with its full stack and
            // then rethrown unchanged.
            log.error(e.getMessage());
            log.error(sb.toString());
            throw(e);
        } finally {
            try {
            	// Errors while closing are ignored, so they cannot replace the request's own
            	// result or exception.
            	connectionManager.closeIdleConnections(0);
            	connectionManager.shutdown();
            } catch (Exception e) {
            }
        }

        // Surrounding whitespace is removed before the reply is split into fields.
        return returnStr.trim();
    }


    /**
     * Builds one form pair per requestData entry. A null value becomes an empty string here,
     * though makeRequestText has already thrown on nulls in both calling paths.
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
     * PG서버측에서 받은 결과 전문 처리
     */
    private void parseResult(String resultMessage) throws Exception {
        // Null is the only input rejected up front, and requestAction maps its FENMETOR_41 to
        // JL41.
        if (resultMessage == null) {
            throw new Exception("FENMETOR_41");
        }

        temp = new StringBuffer();
        temp.append(pid).append("수신전문 [").append(resultMessage).append("]");


        // split takes a regex, so the pipe must be escaped. For example, "ResultCode=00|Msg=ok"
        // yields two pieces.
        String[] parsedArr = resultMessage.split("\\|");

        for (int i = 0; i < parsedArr.length; i++) {
            // A piece without "=" makes indexOf return -1, so substring throws and requestAction
            // reports JL40. An empty reply produces one such piece.
            String key = parsedArr[i].substring(0, parsedArr[i].indexOf("="));
            // Only the first "=" separates key from value, so "Msg=a=b" stores Msg as "a=b". A
            // repeated key keeps its last value.
            String value = parsedArr[i].substring(parsedArr[i].indexOf("=") + 1);
            temp = new StringBuffer();
            temp.append(pid).append(" - ").append(key);
            temp.append(" : ").append(value);
            resultData.put(key, value);
        }

    }


    /**
     * 현재 시각과 4자리 난수로 TID 생성
     * @param mid 상점아이디
     * @param svcCd 서비스 코드
     * @return String TID
     */
    private String generateTID(String mid, String svcCd) {
    	// Layout is mid, a 2-digit service code, a 2-digit product code, 12 date-time digits and 4
    	// random digits, so the TID is 20 characters longer than mid.
    	SimpleDateFormat sdfyyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
        Random random = new Random();
        // A value from 0 to 9999, zero-padded to four digits below. For example, 7 gives "0007"
        // and 420 gives "0420".
        int iRandom = random.nextInt(10000);
        long mills = System.currentTimeMillis();
        String randomDigits = String.valueOf(iRandom);
        String randomStr = "";
        if(iRandom < 10){
        	randomStr = "000" + randomDigits;
        } else if (iRandom < 100){
        	randomStr = "00" + randomDigits;
        } else if (iRandom < 1000) {
        	randomStr = "0" + randomDigits;
        } else {
        	randomStr = randomDigits;
        }

        String svcPrdtCd = "01";

        // BILL and BILLKEY use product code 16 instead of 01.
        if("BILLKEY".equals(svcCd) || "BILL".equals(svcCd))
        	svcPrdtCd = "16";

    	StringBuffer sb = new StringBuffer();
        sb.append(mid);
        sb.append(getSvcCd(svcCd));
        sb.append(svcPrdtCd);
        sb.append(sdfyyMMddHHmmss.format(new Date(mills)));
        sb.append(randomStr);

        return sb.toString();
    }

	/**
	 * A clock with microsecond digits. It records the wall-clock time once and adds the elapsed
	 * System.nanoTime, so later changes to the system clock do not affect its values.
	 */
	public enum MicroTimestamp {

        INSTANCE;

        private long startDate = System.currentTimeMillis();
        private long startNanoseconds = System.nanoTime();
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmssSSS");

        /**
         * Synchronized because the shared SimpleDateFormat must not be used by two threads at
         * once.
         */
        public synchronized String get() {
            // For example, 2,345,678,000 ns elapsed gives 2,345,678 µs, so the date is startDate +
            // 2345 ms with suffix "678". That makes 15 formatted digits plus 3 microsecond digits,
            // 18 in all.
            long microSeconds = (System.nanoTime() - startNanoseconds) / 1000;
            long date = startDate + (microSeconds / 1000);
            return dateFormat.format(date) + String.format("%03d", (microSeconds % 1000));
        }
    }

	/**
	 * 배치일 경우 시간중복이 되지 않도록하기 위해
	 * synchronized 동시성 이슈 해소
	 * @param mid 상점아이디
	 * @param svcCd 서비스 코드
	 * @param svcPrdtCd 서비스 상품 코드
	 * @return String TID
	 * @throws InterruptedException
	 */
	public synchronized String genTIDforBatch(String mid, String svcCd, String svcPrdtCd) throws InterruptedException {

		// Only the first 16 of the 18 characters are kept: the millisecond time plus the hundreds
		// digit of the microseconds.
		String nanotime = MicroTimestamp.INSTANCE.get();
		StringBuffer sb = new StringBuffer();

		// Overrides the passed product code for BILL and BILLKEY, as generateTID does.
		if("BILLKEY".equals(svcCd) || "BILL".equals(svcCd))
        	svcPrdtCd = "16";

		sb.append(mid);
		sb.append(getSvcCd(svcCd));
		sb.append(svcPrdtCd);
		// The TID is therefore mid plus 20 characters, the same length as generateTID's output.
		sb.append(nanotime.substring(0, 16));

		// Holding this instance's lock for 1 ms keeps two calls on the same connector at least 1
		// ms apart. Calls on different connectors are not serialized by this lock.
		Thread.sleep(1);
		return sb.toString();
	}

	 /**
     * 서비스 타입을 분별하는 값을 셋팅한다.
     * @param svcCd 결제수단
     * @return String SvcCd
     */
    private String getSvcCd(String svcCd) {
    	// Maps a pay method to a 2-digit service code. Several methods share 01 or 05, and any
    	// unlisted method, including null, gives "00".
    	if("CARD".equals(svcCd) || "BILL".equals(svcCd) || "BILLKEY".equals(svcCd)) {
    		return "01";
    	} else if("BANK".equals(svcCd)) {
        	return "02";
        } else if("VBANK".equals(svcCd)) {
        	return "03";
        } else if("CELLPHONE".equals(svcCd)) {
        	return "05";
        } else if("MOBILE_BILLING".equals(svcCd)) {
        	return "05";
        } else if("MOBILE_BILL".equals(svcCd)) {
        	return "05";
        } else if("GIFT_NICE".equals(svcCd)) {
        	return "11";
        } else if("ALIPAY".equals(svcCd)) {
            return "23";
        } else if("SSG_BANK".equals(svcCd)) {
            return "24";
        } else {
        	return "00";
        }
    }

    /*
	 * 문자열이 모두 숫자인지 판단
	 */
	private boolean isNumeric(String str) {   
	    // Requires at least one digit, so an empty string and the text "null" are not numeric.
	    // Signs and decimal points are rejected too.
	    return Pattern.matches("[0-9]+", str);
	}

	/**
	 * 모듈 종료전에 반드시 커넥션을 반납토록 한다.
	 */
	public static void releaseConnection() {

		try {
			// shutdownAll is static and shuts down every MultiThreadedHttpConnectionManager still
			// registered with the library, not only the ones this class made.
			MultiThreadedHttpConnectionManager.shutdownAll();
		} catch (Exception e) {
			// Failures go to standard output because this static method has no instance logger to
			// use.
			System.out.println("FenmeTorWebConnector.releaseConnection="+e.getMessage());
		}
	}
}
