/*
 * Static helpers for the module: version strings, a debug dump of the runtime environment, dates
 * formatted in Asia/Seoul time, and a rolling sequence prefix for log lines. It also offers
 * conversions that accept null, blank or "null" input. Most conversions catch exceptions and
 * return "" or a given default instead of throwing. processId is shared static state, and getPID
 * is not synchronized.
 */
package kr.co.fenmetor.module.lite.util;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public final class FenmeTorUtils 
{
    private static String module_cl = "LITE";
	private static String module_info = "JAVA_LITE_0.9.24";
	private static String version = "ver_fenmetorJL_fenmetor-lite-0.9.24_20190102";
	/**
	 * Sequence counter used only by getPID. It starts at 0.
	 */
	private static int processId;
	
	private FenmeTorUtils() {}

	public static String getFenmeTorVersion()
	{
		return version;
	}
	public static String getFenmetorModuleInfo()
	{
		// Joins the two constants with a caret: "LITE^JAVA_LITE_0.9.24".
		return String.format("%s^%s", module_cl, module_info);
	}
	
	/**
	 * 실행 환경 정보 출력.
	 * @param pid 로그 접두어
	 * @param log log4j Logger
	 */	
	public static void printSystemInfo(String pid, Logger log)
	{
		log.debug(pid+"============== Merchant Info START =======================");
		log.debug(pid+"Java version="+ getClientEnv("java.version"));
		log.debug(pid+"OS="+ getClientEnv("os.name"));
		log.debug(pid+"Default Charset(JVM)="+Charset.defaultCharset());
		log.debug(pid+"file.encoding="+getClientEnv("file.encoding"));
		log.debug(pid+"============== Merchant Info END =======================");
	}

	public static String getDateString(String sFormat)
	{
		try 
		{
			SimpleDateFormat sdf = new SimpleDateFormat(sFormat);
			// The time zone is fixed, so the result does not depend on the JVM default zone. An
			// invalid pattern makes SimpleDateFormat throw, and "" is returned.
			Calendar cToday = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
			sdf.setTimeZone(cToday.getTimeZone());
			
			return sdf.format(cToday.getTime());
		} 
		catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * 12자리(yyMMddHHmmss) 또는 8자리(yyyyMMdd) 날짜 문자열을 표시용 문자열로 변환한다.
	 * 그 외 길이는 그대로 돌려준다.
	 * @param sDate
	 * @return String
	 */
	public static String makeDateString(String sDate) 
	{
		if(sDate == null) return "";
		StringBuffer sb = new StringBuffer();
		
		// A 12-character input gets the century "20" prefixed to its year. Month and day lose
		// leading zeros through changeNumToStr, so "03" becomes "3", and the last six digits
		// become HH:mm:ss.
		if(sDate.length() == 12)
		{
			sb.append("20").append(sDate.substring(0, 2)).append("\ufffd\ufffd ");
			sb.append(changeNumToStr(sDate.substring(2, 4))).append("\ufffd\ufffd ");
			sb.append(changeNumToStr(sDate.substring(4, 6))).append("\ufffd\ufffd  ");
			sb.append(sDate.substring(6, 8)).append(":");
			sb.append(sDate.substring(8, 10)).append(":");
			sb.append(sDate.substring(10, 12));
		}
		else if(sDate.length() == 8)
		{
			sb.append(sDate.substring(0, 4)).append("\ufffd\ufffd ");
			sb.append(changeNumToStr(sDate.substring(4, 6))).append("\ufffd\ufffd ");
			sb.append(changeNumToStr(sDate.substring(6, 8))).append("\ufffd\ufffd");
		}
		else
		{
			return sDate;
		}
		return sb.toString();
	}
	
	
	/**
	 * 로그 구분용 일련번호를 4자리로 채워 "<0001> " 형태로 돌려준다.
	 * @return String
	 */
	public static String getPID()
	{
		// The counter runs 1 to 10000, then wraps to 0. After 9999 the result is "<10000> ",
		// because the padding loop runs 4-5 times, that is, not at all. The next call gives
		// "<0000> ".
		if(processId < 10000) processId++;
		else processId = 0;
		
		StringBuffer sb = new StringBuffer();
		sb.append("<");
		// Pads to four digits, so 7 gives "<0007> ".
		for(int i=0;i<4-(""+processId).length();i++) 
			sb.append("0");
		
		sb.append(processId);
		sb.append("> ");
		
		return sb.toString();
	}
	
	/**
	 * null이면 ""를 돌려준다.
	 * @param param
	 * @return String
	 */
	public static String nullChk(String param) 
	{
		if(param == null) return "";
		else return param;
	}
	
	private static String changeNumToStr(String arg) 
	{
		if(arg == null) return "";
		String numStr = "";
		try {
			// parseInt drops leading zeros ("07" becomes "7"). Input that is not a number is
			// returned unchanged.
			numStr = ""+Integer.parseInt(arg);
		} catch (Exception e) {
			return arg;
		}
		return numStr;
	}
	
	/**
	 * 숫자가 4자리보다 짧으면 앞을 0으로 채운다.
	 * @param count int
	 * @return String
	 */
	public static String getNumString(int count) 
	{ 
		String returnVal = "";
		
		// 5 gives "0005" and 42 gives "0042". Values above 999 are not padded.
		if (count > 999) returnVal = "" + count;
		else if (count > 99) returnVal = "0" + count;
		else if (count > 9) returnVal = "00" + count;
		else returnVal = "000" + count; 
		return returnVal;
	}
	
	/**
	 * Returns "" for a missing key or a null value. For "Amt", the values "null" and "" become
	 * "0", and numbers are normalized ("0100" becomes "100"). A non-numeric amount throws
	 * NumberFormatException to the caller. Any other key's value is cast to String.
	 */
	public static String getResData(String key, HashMap resultData)
	{
		if(resultData.get(key) == null)
			return "";
		
		if("Amt".equals(key))
		{
			if(resultData.get(key) == null || "null".equals(resultData.get(key)) || "".equals(resultData.get(key)))
				return "0";
			return "" + Integer.parseInt(""+resultData.get(key));
		}
		else
		{
			return (String)resultData.get(key);
		}
	}
	
	/** Utils **/
	public static boolean isEmpty(String str) 
	{
		boolean result = false;
		if (str == null){
			result = true;
		} else if (str.trim().length() == 0) {
			result = true;
		} else if ("null".equalsIgnoreCase(str)) {
			result = true;
		}

		return result;
	}

	/**
	 * Uses the object's string form, so an object whose toString gives "null" or blanks counts as
	 * empty.
	 */
	public static boolean isEmpty(Object obj) 
	{
		if (obj == null){
			return true;
		}

		boolean result = false;
		try {
			String str = String.valueOf(obj);
			result = isEmpty(str);
		} catch (Exception e) {
		}
		return result;
	}
		
	public static String defaultIfEmpty(String str, String defaultStr) 
	{
		if (isEmpty(str)) {
			return defaultStr;
		} else {
			return str;
		}
	}
	
	public static String defaultIfEmpty(Object obj, String defaultStr) 
	{
		String str = "";
		try {
			// A null obj becomes the text "null", which counts as empty, so defaultStr is
			// returned.
			str = defaultIfEmpty(String.valueOf(obj), defaultStr);
		} catch (Exception e) {
			str = defaultStr;
		}
		return str;
	}
	
	/**
	 * "007" gives "7". Null, non-numeric text and values outside int range give "".
	 */
	public static String toIntString(String str) 
	{
		try {
			str = String.valueOf(Integer.parseInt(str));
		} catch (Exception e) {
			str = "";
		}
		return str;
	}
	
	public static String toIntString(Object obj) 
	{
		String str = "";
		try {
			str = toIntString(String.valueOf(obj));
		} catch (Exception e) {
			str = "";
		}
		return str;
	}
	
	/**
	 * Returns the string form unchanged and untrimmed, or "" when isEmpty treats it as empty.
	 */
	public static String getToString(Object obj)
	{
		String result = "";
		try {
			final String str = String.valueOf(obj);
			if (isEmpty(str) == false) {
				result = str;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	/** Utils End **/
	/**
	 * 시스템 속성 값을 읽는다. 보안 관리자 등으로 읽을 수 없으면 ""를 돌려준다.
	 */
	public static String getClientEnv(String property)
	{
		String result = "";
		try {
			// SecurityException is caught and "" is kept. An unset property makes
			// System.getProperty return null, which is returned as is.
			result = System.getProperty(property);
		}catch(Exception e) {
		}
		return result;
	}
}
